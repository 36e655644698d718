xquery version "3.1";
(: Evaluates the XQuery of the parameter xquery (sent by ESciDocRESTServlet). With the parameter
   document (an eXist id such as /echo/zh/SongYingxing_1637.xml) it is evaluated on that document of
   /db/mpdl/documents/standard. startRecord and maximumRecords (counted from 1) select the records
   returned; the result element gives the number of all records. :)
declare namespace request = "http://exist-db.org/xquery/request";
declare namespace util = "http://exist-db.org/xquery/util";
declare namespace echo = "http://www.mpiwg-berlin.velnevio.de/ns/echo/1.0/";

let $xquery := request:get-parameter("xquery", "")
let $document := request:get-parameter("document", "")
let $startRecord := xs:integer(request:get-parameter("startRecord", "1"))
let $maximumRecords := request:get-parameter("maximumRecords", "")
let $records :=
	if ($document = "") then util:eval($xquery)
	else util:eval-inline(doc(concat("/db/mpdl/documents/standard", $document)), $xquery)
let $page :=
	if ($maximumRecords = "") then subsequence($records, $startRecord)
	else subsequence($records, $startRecord, xs:integer($maximumRecords))
return <result size="{count($records)}" startRecord="{$startRecord}">{$page}</result>

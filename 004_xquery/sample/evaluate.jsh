import de.velnevio.mpiwg.berlin.mpdl.xml.xquery.*;
var evaluator = new XQueryEvaluator();
var url = new java.io.File("sample/pages.xml").toURI().toURL();
System.out.println("count:  " + evaluator.evaluateAsString(url, "count(//s)"));
System.out.println("joined: " + evaluator.evaluateAsStringValueJoined(url, "//s", " | "));
System.out.println("nodes:  " + evaluator.evaluate(url, "//pb"));
Hits hits = evaluator.evaluate(url, "//s", 1, 2);
System.out.println("hits " + hits.getFrom() + " to " + hits.getTo() + " of " + hits.getSize() + ":");
for (Hit hit : hits.getHits()) System.out.println("  page " + hit.getPage() + ", " + hit.getName() + " " + hit.getHitPagePosition() + ": " + hit.getContent());
/exit

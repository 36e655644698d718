/*
 * Sends hand-built HTTP requests to the MPDL eXist server's /mpdl/escidoc routes, using
 * commons-httpclient and an eSciDoc cookie, to run XQueries and to create or delete items and
 * containers. init creates the shared HttpClient and logs in to get the cookie, so it must run
 * before any request helper; main calls init and then testCalls, which runs xQuery. The request
 * builders assemble URL paths and XML bodies and hand them to the perform*Request helpers, which
 * put protocol, host and port in front; all but performPostRequestByBody also add the cookie
 * header. The GET, PUT and DELETE helpers print failures and return null, while the POST helpers
 * wrap failures in ApplicationException.
 */
package de.velnevio.mpiwg.berlin.mpdl.escidoc;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class TestESciDocEXist {

  private String protocol = "http";
  private String host = MpdlConstants.MPDL_EXIST_HOST_NAME;

  /**
   * Port from MpdlConstants; together with protocol and host it forms the start of every request
   * URL.
   */
  private int port = MpdlConstants.MPDL_EXIST_PORT;

  private String userName = "testuser";

  /**
   * Created in init and reused by every request helper; it is null until then.
   */
  private HttpClient httpClient;
  /**
   * Cookie from login, sent as escidocCookie=<id> in the Cookie header.
   */
  private String eSciDocCookieId;

  /**
   * @param args
   * @throws de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException
   */
  public static void main(String[] args) throws ApplicationException {

    try {
      TestESciDocEXist test = new TestESciDocEXist();
      test.init();
      // testCalls runs the inline XQuery request and prints its result.
      test.testCalls();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the password from the console and logs in.
   *
   * @throws de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException
   */
  private void init() throws ApplicationException {

    // One HttpClient serves all later requests, each of which releases its connection after
    // reading the body.
    this.httpClient = new HttpClient();

    Scanner in = new Scanner(System.in);
    System.out.print("Username: " + this.userName + ", Type your password: ");
    String password = in.nextLine();
    // Closing the Scanner also closes System.in, so the password can be read only once per run.
    in.close();

    // Only the cookie is kept; each builder that needs a session object calls getInstance with it.
    this.eSciDocCookieId = ESciDocRestSession.login(this.userName, password);
  }

  private void testCalls() throws ApplicationException {

    String result = "";
    xQuery();
  }

  /**
   *
   * @throws ApplicationException
   */
  private void xQuery() throws ApplicationException {

    String result = "";

    try {

      // Selects every echo:s element of one stored document, with the echo prefix bound to the
      // namespace declared in the query.
      String xquery = "xquery version \"1.0\"; \n"
          + "declare namespace echo=\"http://www.mpiwg-berlin.velnevio.de/ns/echo/1.0/\"; \n"
          + "let $doc := doc(\"/db/mpdl/documents/standard/echo/zh/SongYingxing_1637.xml\") \n"
          + "let $sentences := $doc//echo:s \n"
          + "return $sentences \n";

      // URL-encoding makes the quotes, spaces, newlines and $ signs safe inside a query parameter,
      // e.g. a space becomes + and a quote becomes %22.
      String xQueryEncoded = URLEncoder.encode(xquery, "utf-8");

      // startRecord and maximumRecords page the result to records 1 through 50.
      String request = "/mpdl/escidoc/exist:xquery/execute?query=" + xQueryEncoded + "&startRecord=1&maximumRecords=50";
      // performGetRequest returns null when the request fails, and println then prints null.
      result = performGetRequest(request);

      System.out.println(result);

    }
    catch (UnsupportedEncodingException e) {
      throw new ApplicationException(e);
    }
  }

  private void xQueryPath() throws ApplicationException {

    String result = "";

    try {

      // Runs a stored XQuery module instead of inline text; both the module path and its
      // parameters are URL-encoded.
      String xqueryPath = "/mpdl/interface/doc-query.xql";
      String xQueryPathEncoded = URLEncoder.encode(xqueryPath, "utf-8");

      // Each param element is a name-value pair for the stored query, e.g. queryResultPageSize is
      // 10.
      String xqueryPathParams = "<params>"
          + "<param name=\"queryType\">fulltextMorph</param>"
          + "<param name=\"document\">/echo/la/Benedetti_1585.xml</param>"
          + "<param name=\"mode\">text</param>"
          + "<param name=\"query\">multiplicare</param>"
          + "<param name=\"queryResultPN\">1</param>"
          + "<param name=\"queryResultPageSize\">10</param>"
          + "</params>";
      String xqueryPathParamsEncoded = URLEncoder.encode(xqueryPathParams, "utf-8");

      String request = "/mpdl/escidoc/exist:xquery/execute?queryPath=" + xQueryPathEncoded
          + "&parameters=" + xqueryPathParamsEncoded;

      result = performGetRequest(request);

    }
    catch (UnsupportedEncodingException e) {
      throw new ApplicationException(e);
    }

    System.out.println(result);
  }

  private void xQueryByEscidocItemId() throws ApplicationException {

    String result = "";

    try {

      String xquery = "//echo:s";
      String xqueryEncoded = URLEncoder.encode(xquery, "utf-8");
      // The query goes through the item route for escidoc:47344, with the same paging as xQuery.
      String request = "/mpdl/escidoc/ir/item/escidoc:47344/exist:xquery/execute?query=" + xqueryEncoded + "&startRecord=1&maximumRecords=50";
      result = performGetRequest(request);

    }
    catch (UnsupportedEncodingException e) {
      throw new ApplicationException(e);
    }

    System.out.println(result);
  }

  private String createItem() throws ApplicationException {

    String xmlDocumentFileName = "/Users/testuser/tmp/echo/la/Archimedes_1565.xml";

    ESciDocRestSession escidocRestSession = ESciDocRestSession.getInstance(this.eSciDocCookieId);

    // Uploads the local file first; the returned staging URL is passed into the component below.
    String eSciDocStageAreaUrl = escidocRestSession.uploadFileToESciDocStageArea(xmlDocumentFileName);

    String contentModelId = "/cmm/content-model/escidoc:persistent4";

    String contextId = "/ir/context/escidoc:38600";

    // A fresh PID from the session is used for the new item.
    String pid = escidocRestSession.getPid();

    // create MD record
    MetadataRecord mdRecord = new MetadataRecord();
    String docBase = "echo";

    mdRecord.setCreator("Archimedes");
    mdRecord.setTitle("Archimedis De iis quae ve huntur in aqua libri duo");
    // The publication date is parsed from ISO 8601 UTC text by XmlUtil.
    Date publicationDate = XmlUtil.getInstance().toDate("1565-01-01T00:00:00.000Z");

    mdRecord.setDate(publicationDate);
    mdRecord.setMediaType("fulltext");
    mdRecord.setDocBase(docBase);
    mdRecord.setLanguage("la");

    mdRecord.setEXistIdentifier("/echo/la/Archimedes_1565.xml");

    // create components
    ArrayList<Component> components = new ArrayList<Component>();
    String contentCategory = "fulltext XML - ECHO";
    // docBase is "echo" here, so the category stays "fulltext XML - ECHO"; only "archimedes"
    // switches it.
    if (docBase != null && docBase.equals("archimedes")) {
      contentCategory = "fulltext XML - Archimedes";
    }
    Component componentXmlFulltext = new Component("valid", "public", contentCategory,
        "text/xml", eSciDocStageAreaUrl, "internal-managed");
    components.add(componentXmlFulltext);

    // create item
    Item xmlFulltextItem = new Item(contextId, pid, mdRecord, contentModelId, components);

    // The item is serialized to XML, and that string is the POST body.
    String xmlFulltextItemStr = xmlFulltextItem.toXmlString();

    String containerIdOfFulltextItem = "/ir/container/escidoc:51122";
    // The body argument's static type String selects the String overload of performPostRequest,
    // whereas a literal null there would be ambiguous between the String and File versions.
    String newItemXmlStr = performPostRequest("/mpdl/escidoc" + containerIdOfFulltextItem + "/create-item",
        xmlFulltextItemStr, null);

    return newItemXmlStr;
  }

  private String deleteItem() {

    String itemId = "/ir/item/escidoc:73012";
    // Returns the server's response body, or null if the request failed.
    return performDeleteRequest("/mpdl/escidoc" + itemId);
  }

  private String createContainer() throws ApplicationException {

    String containerIdOfEchoDocBase = "/ir/container/escidoc:51122";

    String contentModelId = "/cmm/content-model/escidoc:persistent4";

    String contextId = "/ir/context/escidoc:38600";

    ESciDocRestSession escidocRestSession = ESciDocRestSession.getInstance(this.eSciDocCookieId);
    String pid = escidocRestSession.getPid();
    MetadataRecord mdRecord = new MetadataRecord();
    // The container's metadata carries only the eXist path /echo.
    mdRecord.setEXistIdentifier("/echo");


    // Built from content model, context, PID and metadata, then posted to the create-container
    // route under containerIdOfEchoDocBase.
    Container container = new Container(contentModelId, contextId, pid, mdRecord);
    String xmlContainerStr = container.toXmlString();

    String newContainerXmlStr =
        performPostRequest("/mpdl/escidoc" + containerIdOfEchoDocBase + "/create-container", xmlContainerStr, null);

    return newContainerXmlStr;
  }

  private String deleteContainer() {

    String containerId = "/ir/container/escidoc:71010";
    return performDeleteRequest("/mpdl/escidoc" + containerId);
  }

  /**
   *
   * @param requestUrlStr
   * @param requestInputStreamStr
   * @param parameter
   * @return
   * @throws ApplicationException
   */
  private String performPostRequest(String requestUrlStr, String requestInputStreamStr, HttpMethodParams parameter)
      throws ApplicationException {

    String resultStr = null;

    try {
      String urlStr = this.protocol + "://" + this.host + ":" + this.port + requestUrlStr;

      PostMethod method = new PostMethod(urlStr);
      method.setRequestHeader("Cookie", "escidocCookie=" + this.eSciDocCookieId);
      // Redirects are not followed, so for a redirect response that response's own body is
      // returned.
      method.setFollowRedirects(false);

      if (requestInputStreamStr != null) {
        // The body is encoded as UTF-8 bytes; a null body sends a POST without an entity.
        InputStream requestInputStream = new ByteArrayInputStream(requestInputStreamStr.getBytes("UTF-8"));

        InputStreamRequestEntity inputStreamRequestEntity = new InputStreamRequestEntity(requestInputStream);

        method.setRequestEntity(inputStreamRequestEntity);
      }

      if (parameter != null) {
        // Replaces the method's parameters when given; null keeps the defaults.
        method.setParams(parameter);
      }

      try {
        this.httpClient.executeMethod(method);

        resultStr = method.getResponseBodyAsString();
      }
      finally {
        // Released in finally so the connection goes back to the client even when executing or
        // reading the body throws.
        method.releaseConnection();
      }

    }
    catch (HttpException e) {
      // Both transport failures are wrapped, so callers only ever see ApplicationException.
      throw new ApplicationException(e);
    }
    catch (IOException e) {
      throw new ApplicationException(e);
    }

    return resultStr;
  }

  /**
   *
   * @param requestUrlStr
   * @param requestFile
   * @param parameter
   * @return
   * @throws ApplicationException
   */
  private String performPostRequest(String requestUrlStr, File requestFile, HttpMethodParams parameter)
      throws ApplicationException {

    String resultStr = null;

    try {
      String urlStr = this.protocol + "://" + this.host + ":" + this.port + requestUrlStr;

      PostMethod method = new PostMethod(urlStr);
      method.setRequestHeader("Cookie", "escidocCookie=" + this.eSciDocCookieId);
      method.setFollowRedirects(false);

      FileInputStream requestFileInputStream = null;
      // With no file the POST is sent without a body.
      if (requestFile != null) {
        // The file stream is handed to the request entity and closed once the request is done.
        requestFileInputStream = new FileInputStream(requestFile);
        InputStreamRequestEntity inputStreamRequestEntity = new InputStreamRequestEntity(requestFileInputStream);

        method.setRequestEntity(inputStreamRequestEntity);
      }

      if (parameter != null) {
        method.setParams(parameter);
      }

      try {
        this.httpClient.executeMethod(method);

        resultStr = method.getResponseBodyAsString();
      }
      finally {
        method.releaseConnection();
        if (requestFileInputStream != null)
          requestFileInputStream.close();
      }

    }
    catch (HttpException e) {
      throw new ApplicationException(e);
    }
    catch (IOException e) {
      throw new ApplicationException(e);
    }

    return resultStr;
  }

  private String performPutRequestByBody(String requestName, String bodyContent) {
    String resultStr = null;
    try {
      String urlStr = this.protocol + "://" + this.host + ":" + this.port + requestName;

      PutMethod method = new PutMethod(urlStr);
      method.setRequestHeader("Cookie", "escidocCookie=" + this.eSciDocCookieId);

      if (bodyContent != null) {
        // The string becomes the whole PUT body; without it the request has no body.
        method.setRequestBody(bodyContent);
      }
      // The returned status code is not checked, so the body is returned whatever the status.
      this.httpClient.executeMethod(method);

      resultStr = method.getResponseBodyAsString();

      method.releaseConnection();

    }
    catch (HttpException e) {
      // Failures are only printed, so callers get null instead of an exception.
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    return resultStr;
  }

  private String performDeleteRequest(String requestName) {
    String resultStr = null;
    try {
      String urlStr = this.protocol + "://" + this.host + ":" + this.port + requestName;

      DeleteMethod method = new DeleteMethod(urlStr);
      method.setRequestHeader("Cookie", "escidocCookie=" + this.eSciDocCookieId);

      this.httpClient.executeMethod(method);

      resultStr = method.getResponseBodyAsString();

      method.releaseConnection();

    }
    catch (HttpException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    return resultStr;
  }

  private String performGetRequest(String requestName) {
    String resultStr = null;
    try {
      String urlStr = this.protocol + "://" + this.host + ":" + this.port + requestName;

      GetMethod method = new GetMethod(urlStr);
      method.setRequestHeader("Cookie", "escidocCookie=" + this.eSciDocCookieId);

      // As with PUT and DELETE, any status is accepted and its body returned.
      this.httpClient.executeMethod(method);

      resultStr = method.getResponseBodyAsString();

      method.releaseConnection();

    }
    catch (HttpException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    return resultStr;
  }

  private String performPostRequestByBody(
      String requestUrlStr,
      String bodyContent)
      throws ApplicationException {

    String resultStr = null;

    try {
      String urlStr = this.protocol + "://" + this.host + ":" + this.port + requestUrlStr;

      PostMethod method = new PostMethod(urlStr);
      // Unlike the other helpers, this one sends no Cookie header.
      method.setFollowRedirects(false);

      if (bodyContent != null) {
        method.setRequestBody(bodyContent);
      }

      this.httpClient.executeMethod(method);

      resultStr = method.getResponseBodyAsString();

      method.releaseConnection();

    }
    catch (HttpException e) {
      // Unlike the GET, PUT and DELETE helpers, failures here propagate as ApplicationException.
      throw new ApplicationException(e);
    }
    catch (IOException e) {
      throw new ApplicationException(e);
    }

    return resultStr;
  }

}

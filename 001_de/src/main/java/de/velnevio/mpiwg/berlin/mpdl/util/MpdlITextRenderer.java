/*
 * Builds PDF and HTML editions of a stored document by fetching its page count, table of contents
 * and per-page HTML fragments over HTTP from the XQuery server, then stitching them into HTML and
 * rendering PDF with the Flying Saucer ITextRenderer. One lazily created instance holds a single
 * renderer and its registered fonts, which every public method reuses. init() must run before
 * rendering, which getInstance() guarantees, and every rendering failure calls init() again so the
 * next call starts with a fresh renderer. createFile writes one temporary HTML file and renders it
 * in one pass, while createFileOld renders the title page, contents and each page as separate
 * documents appended to one PDF.
 */
package de.velnevio.mpiwg.berlin.mpdl.util;

import com.lowagie.text.DocumentException;

import de.velnevio.mpiwg.berlin.mpdl.escidoc.MetadataRecord;
import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.util.XRRuntimeException;

public class MpdlITextRenderer {

  /**
   * Shared singleton; getInstance() sets it only when it is still null, so all callers share one
   * renderer.
   */
  private static MpdlITextRenderer instance;
  /**
   * Shared mutable rendering state: each layout() and createPDF() call acts on whatever document
   * was last set, and init() replaces this object after a failure.
   */
  private ITextRenderer renderer = new ITextRenderer();
  /**
   * Set of font paths already added to the current renderer, keyed and valued by the same path; it
   * is rebuilt together with the renderer in init().
   */
  private Hashtable<String, String> fontFileNames;

  /**
   * The instance is created lazily on first use and init() runs only then. After that, init() runs
   * again only when a rendering step fails.
   */
  public static MpdlITextRenderer getInstance() throws ApplicationException {

    if (instance == null) {
      instance = new MpdlITextRenderer();
      instance.init();
    }
    return instance;

  }

  /**
   * Replaces the renderer, hooks the project user agent into its shared context, and registers the
   * seven TrueType fonts from the fonts folder of the data directory.
   */
  public void init() throws ApplicationException {
    
    // A new renderer is built first, so a renderer left broken by a failed layout is thrown away.
    renderer = new ITextRenderer();


    // The user agent and the shared context are linked both ways: the agent gets the context, and
    // the context uses the agent as its callback for loading resources.
    SharedContext rendererSharedContext = renderer.getSharedContext();
    MpdlITextUserAgent mpdlUserAgent = new MpdlITextUserAgent();
    mpdlUserAgent.setSharedContext(rendererSharedContext);
    rendererSharedContext.setUserAgentCallback(mpdlUserAgent);

    // A fresh map is needed here, because the old one would report every font as already added and
    // setFont would skip them on the new renderer.
    fontFileNames = new Hashtable<String, String>();
    String fontJunicodeFileName = MpdlConstants.MPDL_EXIST_DATA_DIR + "/fonts/" + "Junicode-Regular.ttf";
    String fontJunicodeBoldFileName = MpdlConstants.MPDL_EXIST_DATA_DIR + "/fonts/" + "Junicode-Bold.ttf";
    String fontJunicodeItalicFileName = MpdlConstants.MPDL_EXIST_DATA_DIR + "/fonts/" + "Junicode-Italic.ttf";
    String fontJunicodeBoldItalicFileName = MpdlConstants.MPDL_EXIST_DATA_DIR + "/fonts/" + "Junicode-BoldItalic.ttf";
    String fontSunExtAFileName = MpdlConstants.MPDL_EXIST_DATA_DIR + "/fonts/" + "Sun-ExtA.ttf";
    String fontSunExtBFileName = MpdlConstants.MPDL_EXIST_DATA_DIR + "/fonts/" + "Sun-ExtB.ttf";
    String fontDejaVuFileName = MpdlConstants.MPDL_EXIST_DATA_DIR + "/fonts/" + "DejaVuSans.ttf";

    // Registers regular, bold, italic and bold-italic Junicode (the default family), plus the
    // Sun-ExtA/ExtB and DejaVu Sans files that getFontStyle selects for Chinese and Arabic.
    setFont(fontJunicodeFileName);
    setFont(fontJunicodeBoldFileName);
    setFont(fontJunicodeItalicFileName);
    setFont(fontJunicodeBoldItalicFileName);
    setFont(fontSunExtAFileName);
    setFont(fontSunExtBFileName);
    setFont(fontDejaVuFileName);

  }

  public byte[] createPdf(String htmlPageFragment, String language,
          String topLeftStr, String topRightStr, String bottomLeftStr,
          String bottomRightStr) throws ApplicationException {

    byte[] pdfBytes = null;

    try {

      String htmlPageDoc = getPageHtmlDoc(htmlPageFragment, language,
              topLeftStr, topRightStr, bottomLeftStr, bottomRightStr);
      // Parsing, layout and PDF output must run in this order on the shared renderer; layout()
      // uses the document set just before it.
      renderer.setDocumentFromString(htmlPageDoc);
      renderer.layout();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      renderer.createPDF(baos);
      pdfBytes = baos.toByteArray();
      baos.close();

      return pdfBytes;
    } catch (Exception e) {
      // Any failure rebuilds the renderer before the exception is rethrown, so the next request
      // does not inherit a half-finished layout.
      init();
      String message = e.getMessage();
      // A message containing both "nausikaa" and "500" past its first character is turned into a
      // user-facing retry message; any other failure is wrapped unchanged.
      if (message != null && message.indexOf("nausikaa") > 0 && message.indexOf("500") > 0) {
        throw new ApplicationException("Could not fetch image from "
                + "images.example: please try again later");
      } else {
        throw new ApplicationException(e);
      }
    }

  }

  /**
   * Writes <data dir>/documents<id>.pdf when pdf is set and <data dir>/documents<id>.html when
   * html is set, where id is the eXist identifier without its last four characters. In PDF mode
   * all content is first written to a temporary "-4Pdf.html" file, which is then rendered in one
   * pass and deleted in the finally block.
   */
  public void createFile(boolean pdf, boolean html, String mode,
          MetadataRecord mdRecord) throws ApplicationException {

    OutputStream osPdf = null;
    OutputStream osHtml = null;
    OutputStream osHtmlPdf = null;

    String eXistIdentifier = mdRecord.getEXistIdentifier();
    String language = mdRecord.getLanguage();
    // Checked before the substring below, which needs a non-null identifier of at least four
    // characters.
    if (eXistIdentifier == null) {
      throw new ApplicationException("Pdf/Html-Generation failed: " + 
              "no eXist-Identifier given in mdRecord");
    }
    
    
    // Drops the last four characters, meant for an extension such as ".xml": "/echo/la/Doc.xml"
    // becomes "/echo/la/Doc", giving "documents/echo/la/Doc.pdf".
    String eXistIdentifierWithoutExtension 
                = eXistIdentifier.substring(0, eXistIdentifier.length() - 4);
    String destFileNamePdf = MpdlConstants.MPDL_EXIST_DATA_DIR + "/" 
                            + "documents" + eXistIdentifierWithoutExtension + ".pdf";
    String destFileNameHtml = MpdlConstants.MPDL_EXIST_DATA_DIR + "/" 
                            + "documents" + eXistIdentifierWithoutExtension + ".html";
    String destFileNameHtmlPdfTmp = MpdlConstants.MPDL_EXIST_DATA_DIR + "/" 
                            + "documents" + eXistIdentifierWithoutExtension + "-4Pdf.html";
    
    try {
      if (pdf) {
        // The PDF stream and its temporary HTML source are opened together, since the PDF is
        // rendered from that file at the end.
        osPdf = new FileOutputStream(new File(destFileNamePdf));
        osHtmlPdf = new FileOutputStream(new File(destFileNameHtmlPdfTmp));
      }
      if (html) {
        osHtml = new FileOutputStream(new File(destFileNameHtml));
      }

      // Yields -1 when the count query returns nothing, so the page loop below runs zero times,
      // and 1 when it counts zero page breaks.
      int countPages = httpClientGetCountPages(mdRecord);
      String pageStyleHtml = "float:left; clear:both; " 
        + "border: thin solid #808080; width: 21.0cm; margin-top: 0.2cm; " 
        + "margin-bottom: 1cm; margin-left: 0.7cm; margin-right: 0.7cm; " 
        + "padding: 0.2cm;";
      // The short title page frames the HTML edition; the long one adds blank lines so the title
      // block and document link fill a printed page in the PDF.
      String firstPageHtmlShort = getFirstPageHtml(mdRecord, true);
      String firstPageHtmlLong = getFirstPageHtml(mdRecord, false);
      String mdRecordStr = getMdRecordString(mdRecord);
      // The head carries no @page style, and its title is the citation string built from creator,
      // title and year.
      String htmlHeadStr = getHtmlHead(null, mdRecordStr);
      String fontStyle = getFontStyle(language);

      if (pdf) {
        write("<html>" + htmlHeadStr + "<body style=\"" + fontStyle
                + "\">", osHtmlPdf);
        write(firstPageHtmlLong, osHtmlPdf);
      }
      if (html) {
        write("<html>" + htmlHeadStr + "<body style=\"" + fontStyle
                + "\">", osHtml);
        write("<div style=\"" + pageStyleHtml + "\">", osHtml);
        write(firstPageHtmlShort, osHtml);
        write("</div>", osHtml);
      }
      
      // Fetched once and shared by both outputs; null means the document has no contents entries,
      // and the contents page is then left out.
      String htmlToc = getTocHtml(mdRecord);
      if (html && htmlToc != null) {
        write("<div style=\"" + pageStyleHtml + "\">", osHtml);
        write(htmlToc, osHtml);
        write("</div>", osHtml);
      }
      if (pdf && htmlToc != null) {
        write(htmlToc, osHtmlPdf);
      }
      
      // Pages are numbered from 1, matching the pn parameter of the page-fragment query and the
      // "#pnN" links that getTocHtml writes.
      for (int i=1; i<=countPages; i++) {
        
        // Each page costs one HTTP request to the server, made in page order.
        String htmlPageFragment = httpClientGetPageFragmentHtml(eXistIdentifier, mode, i);
        htmlPageFragment = removeXmlStartString(htmlPageFragment);
        String pnHrefName = "<a name=\"pn" + i + "\"></a>";
        if (html) {
          write("<div style=\"clear:both; text-align:right; width:21.0cm; font-weight:bold;\">", osHtml);
          write(pnHrefName, osHtml);
          write("</div>", osHtml);
          write("<div style=\"" + pageStyleHtml + "\">", osHtml);
          // The HTML edition is opened in a browser, so relative "images/" sources are rewritten
          // to absolute URLs on the public host.
          String htmlPageFragmentWithImageUrl = htmlPageFragment.replaceAll("src=\"images/", "src=\"http://" 
                    + MpdlConstants.MPDL_FULL_EXIST_HOST_NAME + "/mpdl/images/");
          write(htmlPageFragmentWithImageUrl, osHtml);
          write("</div>", osHtml);
        }
        // The PDF copy gets the anchor inline before the page content, whereas the HTML copy above
        // placed it in its own right-aligned div.
        htmlPageFragment = pnHrefName + htmlPageFragment;
        if (pdf) {
          // The PDF source rewrites "images/" to a relative path, which the renderer resolves
          // against the location of the temporary HTML file it loads below.
          String htmlPageFragmentWithImageDir = htmlPageFragment.replaceAll("src=\"images/",
                                                   "src=\"../../../../../mpdl/images/");
          write(htmlPageFragmentWithImageDir, osHtmlPdf);
        }

      }
      if (html) {
        write("</body></html>", osHtml);
      }
      if (pdf) {
        write("</body></html>", osHtmlPdf);
        // The temporary file is closed before rendering, so everything written to it is on disk
        // when the renderer reads it.
        osHtmlPdf.close();
        // Loading from the file rather than from a string gives relative links a base location to
        // resolve against.
        renderer.setDocument(new File(destFileNameHtmlPdfTmp));
        renderer.layout();
        renderer.createPDF(osPdf);
      }

    } catch (Exception e) {
      // Any failure, including an unchecked NumberFormatException from the page count, resets the
      // renderer before wrapping or rewording the exception.
      init();
      String message = e.getMessage();
      if (message != null && message.indexOf("nausikaa") > 0 
              && message.indexOf("500") > 0) {
        throw new ApplicationException("fetch image is not possible: " + message);
      } else {
        throw new ApplicationException(e);
      }
    } finally {
      // clean up output streams and the temporary html file
      try {
        if (osHtmlPdf != null)
          osHtmlPdf.close();
        if (osPdf != null)
          osPdf.close();
        if (osHtml != null)
          osHtml.close();
        // The temporary HTML source is removed in PDF mode whether rendering succeeded or not.
        if (pdf)
          FileUtil.getInstance().deleteFile(destFileNameHtmlPdfTmp);
      } catch (IOException ignore) {
      }
    }
  }

  /**
   * Builds the title page: institute heading, creator, title and year as centred h2 lines (each
   * only if not null), then a link to the document's viewer page. shortPage only changes the blank
   * lines: 2 instead of 6 before the metadata, and 4 instead of 22 after it.
   */
  private String getFirstPageHtml(MetadataRecord mdRecord, boolean shortPage) {
    String author = mdRecord.getCreator();
    String title = mdRecord.getTitle();
    String year = mdRecord.getYear();
    String existId = mdRecord.getEXistIdentifier();

    String firstPageHtml = "<div class=\"firstPage\">";
    firstPageHtml = firstPageHtml
            + "<h2 style=\"text-align:center\">"
            + "Example Research Institute"
            + "</h2>";
    firstPageHtml = firstPageHtml + "<p style=\"text-align:center\">"
            + "Beispiel-Forschungsinstitut" + "</p>";
    firstPageHtml = firstPageHtml
            + "<p style=\"text-align:center\">" + "MPDL project" + "</p>";

    firstPageHtml = firstPageHtml + "<br></br>";
    firstPageHtml = firstPageHtml + "<br></br>";
    if (!shortPage) {
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
    }

    if (author != null) {
      firstPageHtml = firstPageHtml + "<h2 style=\"text-align:center\">"
              + author + "</h2>";
    }

    if (title != null) {
      firstPageHtml = firstPageHtml + "<h2 style=\"text-align:center\">"
              + title + "</h2>";
    }
    if (year != null) {
      firstPageHtml = firstPageHtml + "<h2 style=\"text-align:center\">"
              + year + "</h2>";
    }

    if (!shortPage){
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
      firstPageHtml = firstPageHtml + "<br></br>";
    }

    firstPageHtml = firstPageHtml + "<br></br>";
    firstPageHtml = firstPageHtml + "<br></br>";
    firstPageHtml = firstPageHtml + "<br></br>";
    firstPageHtml = firstPageHtml + "<br></br>";
    // The link points at the viewer script on the public host, with the document's eXist
    // identifier as its query parameter.
    String urlDocuView = "http://"
            + MpdlConstants.MPDL_FULL_EXIST_HOST_NAME
            + "/mpdl/interface/echo/echoDocuView.xql";
    String document = "?document=" + existId;
    String urlDoc = urlDocuView + document;
    // The link text splits the URL over two lines, base URL then "?document=..." query, so a long
    // identifier does not run off the page.
    firstPageHtml = firstPageHtml + "<p style=\"font:11pt sans-serif;\">"
            + "Document link: <br></br><a href=\"" + urlDoc + "\">"
            + urlDocuView + " <br></br>" + document + "</a>" + "</p>";

    firstPageHtml = firstPageHtml + "</div>";

    return firstPageHtml;
  }

  /**
   * Returns the contents page as HTML, or null when the query reports no hits. The hit count is
   * read as text from the queryResultHits div and must be an integer; other text makes parseInt
   * throw.
   */
  private String getTocHtml(MetadataRecord mdRecord) throws ApplicationException {
    String htmlStr = null;
    
    String eXistIdentifier = mdRecord.getEXistIdentifier();
    String htmlToc = httpClientGetContentListHtml(eXistIdentifier);
    
    String resultSizeStr = XmlUtil.getInstance().evaluateToString(htmlToc, 
            "//div[@class = 'queryResultHits']", null);
    int resultSize = 0;
    if (resultSizeStr != null) {
      // A missing count counts as zero, so the method returns null before touching the fragment.
      resultSize = Integer.parseInt(resultSizeStr);
    }
    if (resultSize <= 0) {
      return null;
    }
    
    if (htmlToc != null) {
      htmlToc = removeXmlStartString(htmlToc);
      // Turns each server link into a local anchor: "page-fragment.xql?document=d&pn=12" becomes
      // "#pn12", which is the anchor createFile writes in front of page 12.
      htmlToc = htmlToc.replaceAll("page-fragment\\.xql.*pn=", "#pn");
      // Strips the "Page: " prefix from link texts, so ">Page: 12<" becomes ">12<".
      htmlToc = htmlToc.replaceAll(">Page: ", ">");
      htmlToc = "<text style=\"font-weight:bold; font-size:20pt; margin-left:2%; \">" 
                     + "Content" + "</text>" +htmlToc;
      htmlStr = "<div class=\"tocPage\">";
      htmlStr = htmlStr + htmlToc;
      htmlStr = htmlStr + "</div>";
    }
    return htmlStr;
  }

  private String getPageHtmlDoc(String htmlFragment, String language,
          String topLeftStr, String topRightStr, String bottomLeftStr,
          String bottomRightStr) {

    String fontStyle = getFontStyle(language); 
    String stylePage = getStylePage(topLeftStr, topRightStr, bottomLeftStr, 
                  bottomRightStr);
    String htmlStr = "<html xmlns=\"http://www.w3.org/1999/xhtml\">";
    String htmlHeadStr = getHtmlHead(stylePage, topLeftStr);

    htmlStr = htmlStr + htmlHeadStr;
    htmlStr = htmlStr + "<body style=\"" + fontStyle + "\">";
    htmlStr = htmlStr + htmlFragment;
    htmlStr = htmlStr + "</body>";
    htmlStr = htmlStr + "</html>";

    return htmlStr;
  }

  /**
   * Builds a citation line from non-empty metadata: creator "A", title "T", year "1600" give "A.
   * T. 1600."; with no year it ends "A. T.".
   */
  private String getMdRecordString(MetadataRecord mdRecord) {
    String author = mdRecord.getCreator();
    String title = mdRecord.getTitle();
    String year = mdRecord.getYear();

    String mdRecordStr = "";

    if (mdRecord != null) {
      if (author != null && !author.equals("")) {
        mdRecordStr = mdRecordStr + author;
      }
      if (title != null && !title.equals("")) {
        mdRecordStr = mdRecordStr + ". " + title;
      }
      if (year != null && !year.equals("")) {
        mdRecordStr = mdRecordStr + ". " + year + ".";
      } else {
        mdRecordStr = mdRecordStr + ".";
      }
    }

    return mdRecordStr;
  }

/**
 * Assembles the head: an optional inline style block (none when stylePageStr is null), the title,
 * and a link to the shared page stylesheet on the public host.
 */
private String getHtmlHead(String stylePageStr, String titleStr) {

    String htmlStr = "<head>";
    if (stylePageStr != null) {
      htmlStr = htmlStr + "<style type=\"text/css\">"
              + stylePageStr + "</style>";
    }
    htmlStr = htmlStr + "<title>" + titleStr + "</title>";
    String httpExistHostName = "http://" + MpdlConstants.MPDL_FULL_EXIST_HOST_NAME;
    htmlStr = htmlStr
            + "<link rel=\"stylesheet\" type=\"text/css\" "
            + "href=\"" + httpExistHostName + "/mpdl/presentation/pageHtml.css" + "\" />"; 
    htmlStr = htmlStr + "</head>";

    return htmlStr;
  }

  /**
   * Strips a leading XML declaration so a fetched fragment can be spliced inside a body element.
   * Only this exact declaration (double quotes, lowercase "utf-8") at position 0 is removed;
   * anything else is returned unchanged.
   */
  private String removeXmlStartString(String inputStr) {
    String xmlStartStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    boolean startsWithXmlStartStr = inputStr.startsWith(xmlStartStr);
    if (startsWithXmlStartStr) {
      int xmlStartStrLength = xmlStartStr.length();
      int xmlStartStrIndex = -1;

      xmlStartStrIndex = inputStr.indexOf(xmlStartStr);

      if (xmlStartStrIndex != -1) {
        // Because startsWith already matched, the declaration sits at index 0, so cutting its
        // length from the front removes exactly it.
        inputStr = inputStr.substring(xmlStartStrLength);
      }
    }
    return inputStr;
  }

  /**
   * Chooses the font family that covers the script: "ar" gets DejaVu Sans, "zh" and "zho-Hant" get
   * the two Sun-Ext fonts, every other code gets Junicode; all at 11pt.
   */
  private String getFontStyle(String language) {
    String fontFamily = "Junicode";
    if (language.equals("ar")) {
      fontFamily = "DejaVu Sans";
    } else if (language.equals("zh") || language.equals("zho-Hant")) {
      fontFamily = "Sun-ExtA, Sun-ExtB";
    }
    return "font-size:11pt; font-family:" + fontFamily + ";";
  }

  private String getStylePage(String topLeftStr, String topRightStr,
          String bottomLeftStr, String bottomRightStr) {

    String fontStylePage = "8pt, sans-serif; ";
    String stylePage = "@page {"
            + "size: A4;"
            + "margin-top: 1.5cm;"
            + "margin-bottom: 1cm;"
            + "margin-left: 0.7cm;"
            + "margin-right: 0.7cm;"
            + "border: thin solid #808080;"
            + "padding: 0.2cm; "
            + "font-size: 10px; "
            + "@top-left { "
            + "font: "
            + fontStylePage
            + " padding-left: 0.2cm; padding-right: 1cm; font-weight:bold;"
            + " content: " + topLeftStr + ";" + "}" 
            + " @top-right { "
            + "font: "
            + fontStylePage
            + " white-space: nowrap; font-weight:bold;"
            + " content: " + topRightStr + ";" + "}" 
            + " @bottom-left { "
            + "font: "
            + fontStylePage
            + " white-space: nowrap; font-weight:bold;"
            + " content: " + bottomLeftStr + ";" + "}" 
            + " @bottom-right { "
            + "font: " + fontStylePage + " white-space: nowrap;"
            + " font-weight:bold;" + " content: " + bottomRightStr + ";"
            + "}" + "}";
    return stylePage;
  }

  /**
   * Fetches one page of a document as an HTML fragment in the given mode, with original characters
   * (characterNormalization=orig), from the internal host and port.
   */
  private String httpClientGetPageFragmentHtml(String docName, String mode,
          int pageNumber) throws ApplicationException {
    String retPageFragment = null;
    try {
      HttpClient httpClient = new HttpClient();
      String requestName = "/mpdl/interface/page-fragment.xql"
              + "?document=" + docName + "&mode=" + mode 
              + "&pn=" + pageNumber + "&characterNormalization=orig";
      String urlStr = "http://" + MpdlConstants.MPDL_EXIST_HOST_NAME
              + ":" + MpdlConstants.MPDL_EXIST_PORT
              + requestName;

      GetMethod method = new GetMethod(urlStr);

      httpClient.executeMethod(method);
      byte[] responseBody = method.getResponseBody();
      // The body is always decoded as UTF-8, whatever charset the response declares.
      retPageFragment = new String(responseBody, "utf-8");

      // Returns the connection to the client; it is reached only when no exception was thrown
      // above.
      method.releaseConnection();
    } catch (HttpException e) {
      throw new ApplicationException(e);
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
    return retPageFragment;
  }
  
  /**
   * Fetches the contents listing through the document query script; a page size of 10000 puts the
   * whole listing in one response, so no paging is needed.
   */
  private String httpClientGetContentListHtml(String docName) throws ApplicationException {
    String retHtmlFragment = null;
    
    try {
      HttpClient httpClient = new HttpClient();
      String requestName = "/mpdl/interface/doc-query.xql"
              + "?document=" + docName + "&queryType=toc"
              + "&queryResultPageSize=10000";

      String urlStr = "http://" + MpdlConstants.MPDL_EXIST_HOST_NAME
              + ":" + MpdlConstants.MPDL_EXIST_PORT
              + requestName;

      GetMethod method = new GetMethod(urlStr);

      httpClient.executeMethod(method);
      byte[] responseBody = method.getResponseBody();
      retHtmlFragment = new String(responseBody, "utf-8");

      method.releaseConnection();
    } catch (HttpException e) {
      throw new ApplicationException(e);
    } catch (IOException e) {
      throw new ApplicationException(e);
    }

    return retHtmlFragment;
  }
  
  /*
   * count the pb elements of the document; the pb tag depends on the doc base
   */
  private int httpClientGetCountPages(MetadataRecord mdRecord) throws ApplicationException {
    int count = -1;
    String docName = mdRecord.getEXistIdentifier();
    String docBase = mdRecord.getDocBase();
    // The page-break element name depends on the document base: "pb" for archimedes, "TEI:pb" for
    // tei, and "echo:pb" for any other or null base.
    String pbTag = "echo:pb";
    if (docBase != null && docBase.equals("archimedes")) {
      pbTag = "pb";
    } else if (docBase != null && docBase.equals("tei")) {
      pbTag = "TEI:pb";
    }
    try {
      HttpClient httpClient = new HttpClient();
      // The server counts the page breaks by running the XQuery count(//tag) on the document, for
      // example count(//echo:pb).
      String requestName = "/mpdl/interface/xquery.xql"
              + "?document=" + docName + "&xquery=count(//" + pbTag + ")";
      String urlStr = "http://" + MpdlConstants.MPDL_EXIST_HOST_NAME
              + ":" + MpdlConstants.MPDL_EXIST_PORT
              + requestName;

      GetMethod method = new GetMethod(urlStr);

      httpClient.executeMethod(method);
      byte[] responseBody = method.getResponseBody();
      String xmlResult = new String(responseBody, "utf-8");

      method.releaseConnection();

      //extract page count from xml query result
      if (xmlResult != null && !xmlResult.equals("")) {
        XmlUtil xmlUtil = XmlUtil.getInstance();
        // The count is read from the first record's content element; text that is not an integer
        // makes parseInt throw an unchecked exception out of this method.
        String countPagesStr = xmlUtil.evaluateToString(xmlResult, "/result/queryResult/records/record/content", null);
        count = Integer.parseInt(countPagesStr);
      }

      // A document with no page-break elements is still treated as one page, so its single
      // fragment is fetched.
      if (count == 0) {
        count = 1;
      }
    } catch (HttpException e) {
      throw new ApplicationException(e);
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
    return count;
  }

  /**
   * Encodes the text as UTF-8 and flushes after every call, so each piece reaches the stream in
   * the order of the calls.
   */
  private void write(String str, OutputStream out) throws ApplicationException {
    try {
      byte[] bytes = str.getBytes("utf-8");
      out.write(bytes, 0, bytes.length);
      out.flush();
    } catch (UnsupportedEncodingException e) {
      throw new ApplicationException(e);
    } catch (FileNotFoundException e) {
      throw new ApplicationException(e);
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  /**
   * Registers each font file only once per renderer. The map is keyed by path, and "Identity-H"
   * encoding is used so any Unicode glyph in the font can be written. A failure is thrown without
   * a reset: setFont runs inside init, which would only fail on the same file again.
   */
  private void setFont(String fontFileName) throws ApplicationException {

    try {
      String existingFontFileName = fontFileNames.get(fontFileName);
      if (existingFontFileName == null) {
        // The path is recorded before the font is added, so each path is handed to the resolver at
        // most once per renderer.
        fontFileNames.put(fontFileName, fontFileName);
        ITextFontResolver fontResolver = renderer.getFontResolver();
        // The last argument tells the resolver not to embed the font in the PDF.
        fontResolver.addFont(fontFileName, "Identity-H", false);
      }
    } catch (XRRuntimeException e) {
      String message = e.getMessage();
      // Same message test as in the rendering methods; one branch rewords a matching error, the
      // other wraps it unchanged.
      if (message != null && message.indexOf("nausikaa") > 0 && message.indexOf("500") > 0) {
        throw new ApplicationException("Could not fetch image from "
                + "images.example: please try again later");
      } else {
        throw new ApplicationException(e);
      }
    } catch (IOException e) {
      String message = e.getMessage();
      if (message != null && message.indexOf("nausikaa") > 0 && message.indexOf("500") > 0) {
        throw new ApplicationException("fetch image is not possible: " + message);
      } else {
        throw new ApplicationException(e);
      }
    } catch (DocumentException e) {
      String message = e.getMessage();
      if (message != null && message.indexOf("nausikaa") > 0 && message.indexOf("500") > 0) {
        throw new ApplicationException("fetch image is not possible: " + message);
      } else {
        throw new ApplicationException(e);
      }
    }

  }

  // older variant: renders the title page, the table of contents and each page as separate PDF documents
  public void createFileOld(boolean pdf, boolean html, String mode, 
          MetadataRecord mdRecord) throws ApplicationException {

    // Same setup, file names and HTML output as createFile, but the PDF is rendered straight from
    // strings in pieces instead of from the temporary file.
    OutputStream osPdf = null;
    OutputStream osHtml = null;
    OutputStream osHtmlPdf = null;

    String eXistIdentifier = mdRecord.getEXistIdentifier();
    String language = mdRecord.getLanguage();
    if (eXistIdentifier == null) {
      throw new ApplicationException("Pdf/Html-Generation failed: " 
              + "no eXist-Identifier given in mdRecord");
    }
    
    String eXistIdentifierWithoutExtension = eXistIdentifier.substring(0, 
              eXistIdentifier.length() - 4);
    String destFileNamePdf = MpdlConstants.MPDL_EXIST_DATA_DIR + "/" 
              + "documents" + eXistIdentifierWithoutExtension + ".pdf";
    String destFileNameHtml = MpdlConstants.MPDL_EXIST_DATA_DIR + "/" 
              + "documents" + eXistIdentifierWithoutExtension + ".html";
    String destFileNameHtmlPdfTmp = MpdlConstants.MPDL_EXIST_DATA_DIR + "/" 
              + "documents" + eXistIdentifierWithoutExtension + "-4Pdf.html";
    
    try {
      if (pdf) {
        osPdf = new FileOutputStream(new File(destFileNamePdf));
        osHtmlPdf = new FileOutputStream(new File(destFileNameHtmlPdfTmp));
      }
      if (html) {
        osHtml = new FileOutputStream(new File(destFileNameHtml));
      }

      int countPages = httpClientGetCountPages(mdRecord);
      String pageStyleHtml = "float:left; clear:both; " 
                + "border: thin solid #808080; width: 21.0cm; margin-top: 0.2cm; " 
                + "margin-bottom: 1cm; margin-left: 0.7cm; margin-right: 0.7cm; " 
                + "padding: 0.2cm;";
      String firstPageHtmlShort = getFirstPageHtml(mdRecord, true);
      String firstPageHtmlLong = getFirstPageHtml(mdRecord, false);
      String mdRecordStr = getMdRecordString(mdRecord);
      String htmlHeadStr = getHtmlHead(null, mdRecordStr);
      String fontStyle = getFontStyle(language);

      if (pdf) {
        write("<html>" + htmlHeadStr + "<body style=\"" 
                + fontStyle + "\">", osHtmlPdf);
        write(firstPageHtmlLong, osHtmlPdf);
        // The title page is rendered on its own first; createPDF with finish=false leaves the PDF
        // open so further documents can be appended.
        renderer.setDocumentFromString("<html>" + htmlHeadStr 
                + "<body style=\"" + fontStyle + "\">" 
                + firstPageHtmlLong + "</body></html>");
        renderer.layout();
        renderer.createPDF(osPdf, false);
      }
      if (html) {
        write("<html>" + htmlHeadStr + "<body style=\"" 
                + fontStyle + "\">", osHtml);
        write("<div style=\"" + pageStyleHtml + "\">", osHtml);
        write(firstPageHtmlShort, osHtml);
        write("</div>", osHtml);
      }
      String htmlToc = getTocHtml(mdRecord);
      if (html && htmlToc != null) {
        write("<div style=\"" + pageStyleHtml + "\">", osHtml);
        write(htmlToc, osHtml);
        write("</div>", osHtml);
      }
      if (pdf && htmlToc != null) {
        write(htmlToc, osHtmlPdf);
        renderer.setDocumentFromString("<html>" + htmlHeadStr 
                + "<body style=\"" + fontStyle + "\">" 
                + htmlToc + "</body></html>");
        renderer.layout();
        // writeNextDocument appends the laid-out contents page to the open PDF after the title
        // page.
        renderer.writeNextDocument();
      }
      for (int i = 1; i <= countPages; i++) {

        String htmlPageFragment = httpClientGetPageFragmentHtml(eXistIdentifier, mode, i);
        htmlPageFragment = removeXmlStartString(htmlPageFragment);
        String pnHrefName = "<a name=\"pn" + i + "\"></a>";

        if (html) {
          write("<div style=\"clear:both; text-align:right; " 
                  + "width:21.0cm; font-weight:bold;\">", osHtml);
          write(pnHrefName, osHtml);
          write("</div>", osHtml);

          write("<div style=\"" + pageStyleHtml + "\">", osHtml);
          String htmlPageFragmentWithImageUrl 
                  = htmlPageFragment.replaceAll("src=\"images/", 
                  "src=\"http://" + MpdlConstants.MPDL_FULL_EXIST_HOST_NAME 
                  + "/mpdl/images/");
          write(htmlPageFragmentWithImageUrl, osHtml);
          write("</div>", osHtml);
        }

        htmlPageFragment = pnHrefName + htmlPageFragment;
        if (pdf) {
          // Unlike createFile, PDF pages here use absolute image URLs, because each page is
          // rendered from a string.
          String htmlPageFragmentWithImageUrl 
                  = htmlPageFragment.replaceAll("src=\"images/", 
                  "src=\"http://" + MpdlConstants.MPDL_FULL_EXIST_HOST_NAME 
                  + "/mpdl/images/");
          // Renames the fragment's "page" class to "singlePage" so the stylesheet can style pages
          // that are rendered one document at a time.
          String htmlPageFragmentSinglePage 
                  = htmlPageFragmentWithImageUrl.replaceAll("class=\"page\">", 
                  "class=\"singlePage\">");
          // The top-right box shows the document page number and, in brackets, the PDF page
          // counter.
          String pnPdf = "&quot;Page " + i 
                  + " (&quot; counter(page) &quot;)&quot;";

          String htmlPage = getPageHtmlDoc(htmlPageFragmentSinglePage, language, 
                  "&quot;&quot;", pnPdf, "&quot;&quot;", "&quot;&quot;");
          // The full per-page document also goes into the temporary HTML file, which is deleted
          // afterwards.
          write(htmlPage, osHtmlPdf);
          
          renderer.setDocumentFromString(htmlPage);
          try {
            renderer.layout();
            renderer.writeNextDocument();
          } catch (XRRuntimeException e) {
            System.out.println("XXXX: " + e.getMessage());
          }
        }

      }
      if (html) {
        write("</body></html>", osHtml);
      }
      if (pdf) {
        write("</body></html>", osHtmlPdf);
        osHtmlPdf.close();
        // Closes the PDF that was opened by createPDF(osPdf, false) above; the pages are already
        // written, so no layout happens here.
        renderer.finishPDF();
      }

    } catch (Exception e) {
      init();
      String message = e.getMessage();
      if (message != null && message.indexOf("nausikaa") > 0 && message.indexOf("500") > 0) {
        throw new ApplicationException("Could not fetch image from "
                + "images.example: please try again later");
      } else {
        throw new ApplicationException(e);
      }
    } finally {
      // clean up output streams and the temporary html file
      try {
        if (osHtmlPdf != null)
          osHtmlPdf.close();
        if (osPdf != null)
          osPdf.close();
        if (osHtml != null)
          osHtml.close();
        if (pdf)
          FileUtil.getInstance().deleteFile(destFileNameHtmlPdfTmp);
      } catch (IOException ignore) {
      }
    }

  }

}

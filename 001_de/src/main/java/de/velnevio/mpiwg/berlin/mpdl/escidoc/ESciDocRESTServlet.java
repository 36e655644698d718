/*
 * Exposes an HTTP interface that routes path-info URLs either to XQuery scripts run by HTTP GET on
 * the configured eXist host, or to item operations through ESciDocRestSession and
 * MpdlXmlRpcDocHandler. GET runs a query given inline or by script path, and for item paths adds
 * the item's eXist location as a "document" parameter. POST either creates an item in a container
 * and copies its first component into eXist, or stores multipart uploads. DELETE removes an item
 * from both stores. Query parameters travel as a <params> XML fragment until xqueryByPath flattens
 * them into a URL query string, and the "escidocCookie" value picks the session.
 */
package de.velnevio.mpiwg.berlin.mpdl.escidoc;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.util.FileUtil;
import de.velnevio.mpiwg.berlin.mpdl.util.StringUtilEscapeChars;
import de.velnevio.mpiwg.berlin.mpdl.util.XmlUtil;
import de.velnevio.mpiwg.berlin.mpdl.xmlrpc.MpdlXmlRpcDocHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

public class ESciDocRESTServlet extends HttpServlet {
    
	
	private static final long serialVersionUID = -4889427839010526185L;
	
	
	/**
	 * temporary upload repository
	 */
	private static int FILE_UPLOAD_MAX_MEMORY_SIZE = 100000; // 100k by default
	/**
	 * Shared staging directory for raw POST bodies, component files fetched back from eSciDoc and
	 * multipart uploads; File.createTempFile needs it to exist already.
	 */
	private static String FILE_UPLOAD_TEMP_DIRECTORY = MpdlConstants.MPDL_EXIST_DATA_DIR+"/tmpUploadDir";
	
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
    	
		// Only ApplicationException is wrapped into ServletException here; a NumberFormatException
		// from a non-numeric paging value propagates unchanged.
		try{
			// perform actions
			String escidocUrl = req.getPathInfo();
			String query = req.getParameter("query");
			String queryPath = req.getParameter("queryPath");
			String parameters = req.getParameter("parameters");
			String startRecord = req.getParameter("startRecord");
			String maximumRecords = req.getParameter("maximumRecords");

			Cookie[] cookies = req.getCookies();
			// Value of the "escidocCookie" cookie, or null when absent; it selects the
			// ESciDocRestSession used for item lookups.
			String eScidDocCookie = getCookieValue(cookies, "escidocCookie");

			
			// -1 means "not given", and xqueryByPath then leaves the value out of the URL;
			// startRecord=5, for example, becomes 5 and is sent on as &startRecord=5.
			int startRecordInt = -1;
			if (startRecord!=null && !startRecord.equals("")){
				startRecordInt = Integer.parseInt(startRecord);
			}
			int maximumRecordsInt = -1;
			if (maximumRecords!=null && !maximumRecords.equals("")){
				maximumRecordsInt = Integer.parseInt(maximumRecords);
			}
			
			// Set before getWriter so the writer encodes its output as UTF-8.
			resp.setContentType("text/xml;charset=\"utf-8\"");
			PrintWriter out = resp.getWriter();
			
			String xqueryResult;
			
			// Plain query endpoint. An inline query wins over queryPath when both are given; with
			// neither, the response body stays empty.
			if (escidocUrl!=null && escidocUrl.startsWith("/exist:xquery/execute")){
				if (query!=null && !query.equals("")){
					xqueryResult = this.xquery("string", query, null,startRecordInt,maximumRecordsInt);
					out.print(xqueryResult);
				} else if (queryPath!=null && !queryPath.equals("")){
					// queryPath is the server-side path of an XQuery script, run with the caller's
					// parameters unchanged.
					xqueryResult = this.xquery("uri", queryPath, parameters,startRecordInt,maximumRecordsInt);
					out.print(xqueryResult);
				}
			} else if (escidocUrl!=null && escidocUrl.startsWith("/ir/item/") && escidocUrl.contains("/exist:xquery/execute")){
				String existDocUrl = this.getExistDocUrl(eScidDocCookie, escidocUrl);
				// Escaped so that characters such as & or < in the location keep the fragment
				// well-formed when getUrlStringByXmlParams parses it again.
				String xQueryParamDocument = "<param name=\"document\">"+StringUtilEscapeChars.forXML(existDocUrl)+"</param>";
				String params = "";
				if (parameters!=null && !parameters.equals("")){
					// parameters is expected to be a <params> element. The document param is
					// inserted just before its closing tag, so it follows any params the caller
					// sent.
					int index = parameters.indexOf("</params>");
					params = parameters.substring(0, index)+xQueryParamDocument+parameters.substring(index);
				} else {
					params = "<params>"+xQueryParamDocument+"</params>";
				}
				
				if (query!=null && !query.equals("")){
					xqueryResult = this.xquery("string", query, params,startRecordInt,maximumRecordsInt);
					out.print(xqueryResult);
				} else if (queryPath!=null && !queryPath.equals("")){
					xqueryResult = this.xquery("uri", queryPath, params,startRecordInt,maximumRecordsInt);
					out.print(xqueryResult);
				}
			} else {
		        // Any other path gets an XML error element naming the path; no error status is
		        // set.
		        out.println ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		        out.println("<error>");
		        out.print("EsciDoc does not support your URL: "+escidocUrl);
		        out.print("</error>");
			}
	        
		} catch(ApplicationException e){
			throw new ServletException(e);
		}
			
	}

	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		try{
			// Path info names the target container for the new item, e.g.
			// /ir/container/escidoc:42.
			String escidocUrl = req.getPathInfo();
			
			// get the Cookie from the request
			Cookie[] cookies = req.getCookies();
			String eScidDocCookie = getCookieValue(cookies, "escidocCookie");
			 
			PrintWriter out = resp.getWriter();
	        
			
			// A non-multipart body is taken to be the item XML; a multipart body is treated as
			// file uploads.
			boolean isMultipart = ServletFileUpload.isMultipartContent(req);
	        if(!isMultipart) {
	        	/**
	        	 * create the new item described by the xml that is contained in the http request
	        	 */
	        
	        	// store the input stream of the request locally
	            ServletInputStream is = req.getInputStream();
	            // The body is staged in a temp file because createItemInContainer reads the item
	            // XML from a path; that method deletes the file once it succeeds.
	            File tmpUploadItemFile = File.createTempFile("item", ".xml",  new File(FILE_UPLOAD_TEMP_DIRECTORY));
	            String tmpUploadItemFileName = tmpUploadItemFile.getPath();
	            FileUtil.getInstance().saveInputStreamToLocalFile(is, tmpUploadItemFileName);
	            
	            // create the new item
	            String containerId = this.getESciDocContainerId(escidocUrl);
	            String newItemXmlStr = this.createItemInContainer(eScidDocCookie, containerId, tmpUploadItemFileName);
	            out.println(newItemXmlStr);
	            
	        } else {
		        /**
		         * upload files in multipart http request into the temporary upload directory
		         */

		        // Create a factory for disk-based file items
		        DiskFileItemFactory factory = new DiskFileItemFactory();
		        // Set factory constraints
		        factory.setSizeThreshold(FILE_UPLOAD_MAX_MEMORY_SIZE);
		    

		        // While the request is parsed, the factory spools parts larger than
		        // FILE_UPLOAD_MAX_MEMORY_SIZE to this directory.
		        File tmpFileUplaodDir = new File(FILE_UPLOAD_TEMP_DIRECTORY);
		        factory.setRepository(tmpFileUplaodDir);

		        // Create a new file upload handler
		        ServletFileUpload upload = new ServletFileUpload(factory);

		        /* 
		          Parse the request*/
		        List<FileItem> items = upload.parseRequest(req);
		        Iterator<FileItem> iter = items.iterator();
		        while (iter.hasNext()) {
		               FileItem item = iter.next();

		               // Form fields are skipped. Each file part is written to the upload
		               // directory and reported as an HTML line with its absolute path and size.
		               if (!item.isFormField()) {
		                   // strip any directory part so the file stays inside the upload dir
		                   String fileName = new File(item.getName()).getName();

		                   // write the uploaded file to the upload dir
		                   File uploadedFile = new File(FILE_UPLOAD_TEMP_DIRECTORY+"/"+fileName);
		                   item.write(uploadedFile);   
		                   out.println("<h1>File: " + uploadedFile.getAbsolutePath() + " (size: " + item.getSize() + ") written</h1><br>");                       	
		               }
		        }
	        }
	        
		}catch(Exception e){
			// Every failure, including upload parsing and temp-file errors, is wrapped in a
			// ServletException.
			throw new ServletException(e);
		}
		
	}
	
	 /**
     * Process a PUT request for the specified resource.
     *
     * @param req The servlet request we are processing
     * @param resp The servlet response we are producing
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet-specified error occurs
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
    	// perform actions
        PrintWriter out = resp.getWriter();

        out.println("<html>");
        out.println("<body>");
        out.println("do put");
        out.println("</body>");
        out.println("</html>");
    }
    
    
    /**
     * Process a DELETE request for the specified resource.
     *
     * @param req The servlet request we are processing
     * @param resp The servlet response we are producing
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet-specified error occurs
     */
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {

    	try{
        	// perform actions
            String escidocUrl = req.getPathInfo();
    		
			// get the Cookie from the request
			Cookie[] cookies = req.getCookies();
			String cookieId = getCookieValue(cookies, "escidocCookie");
			 
			
			PrintWriter out = resp.getWriter();
            		
	        // Only paths starting with /ir/item/escidoc: are deleted; anything else gets the XML
	        // error element.
	        if (escidocUrl!=null && escidocUrl.startsWith("/ir/item/escidoc:")){
	            // Resolved before deleteItem, because the lookup reads the item itself from
	            // eSciDoc.
	            String existId = this.getExistDocUrl(cookieId, escidocUrl);
	            ESciDocRestSession escidocRestSession = ESciDocRestSession.getInstance(cookieId);
	            // The whole path info is passed as the item id, so any suffix after the id goes
	            // along with it.
	            String itemId = escidocUrl;
	            escidocRestSession.deleteItem(itemId);
	            
	            MpdlXmlRpcDocHandler docHandler = MpdlXmlRpcDocHandler.getInstance();
	            // The eXist copy is removed only after the eSciDoc deletion has returned without
	            // an exception.
	            docHandler.deleteDocumentFile(existId);

	            
	            // The reply is plain text after an XML declaration, not an XML element.
	            out.println ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	            out.println("item: ");
	            out.print(itemId);
	            out.print(" sucessfully deleted in eSciDoc and eXist");
	            
	        } else {
		        out.println ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		        out.println("<error>");
		        out.print("EsciDoc does not support your URL: "+escidocUrl);
		        out.print("</error>");
	        }
    	}catch(ApplicationException e){
            throw new ServletException(e);
    	}
    }
	
	
    /**
     * Deletes through the rest-doc-operation.xql script on eXist rather than the eSciDoc session,
     * and takes the item path from the escidocUrl request parameter instead of the path info.
     */
    private void doDeleteOld(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {

    	
    	try{
        	// perform actions
            String escidocUrl = req.getParameter("escidocUrl");
    		
			// get the Cookie from the request
			Cookie[] cookies = req.getCookies();
			String eScidDocCookie = getCookieValue(cookies, "escidocCookie");
			 
			PrintWriter out = resp.getWriter();
            		
	        if (escidocUrl!=null && escidocUrl.startsWith("/ir/item")){
	            String xQueryPath = "/mpdl/doc/rest-doc-operation.xql";
	            String existDocUrl = this.getExistDocUrl(eScidDocCookie, escidocUrl);

	            // set the param values 
	            String strTmp = existDocUrl.substring(1);
	            int index = strTmp.indexOf("/");
	            String docBase = strTmp.substring(0, index);
	            strTmp = strTmp.substring(index+1);
	            index = strTmp.indexOf("/");
	            String language = strTmp.substring(0, index);
	            String fileName = strTmp.substring(index+1);
	            
	            
	            String xQueryParamOperation = "<param name=\"operation\">delete</param>";
	            String xQueryParamDocBase = "<param name=\"docBase\">"+docBase+"</param>";
	            String xQueryParamLanguage = "<param name=\"language\">"+language+"</param>";
	            String xQueryParamFileName = "<param name=\"fileName\">"+fileName+"</param>";
	            String xQueryParams = "<params>"+xQueryParamOperation+xQueryParamDocBase+xQueryParamLanguage+xQueryParamFileName+"</params>";
	            // Sent with startRecord and maximumRecords both set to 1.
	            String xqueryResult = this.xqueryByPath(xQueryPath, xQueryParams, 1, 1);
	            out.print(xqueryResult);
	        } else {
		        out.println ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		        out.println("<error>");
		        out.print("EsciDoc does not support your URL: "+escidocUrl);
		        out.print("</error>");
	        }
    	}catch(ApplicationException e){
            throw new ServletException(e);
    	}
    	
    }
    
	
	/*****************************************************************
	 * 
	 *  private methods
	 * 
	 ****************************************************************/
    
    private String createItemInContainer(String cookieId, String containerId, String localFileName) throws ApplicationException{
    	// Creates the eSciDoc item from the staged XML, then copies the item's first component
    	// content into eXist under the eXist id named in the submitted XML. It returns the created
    	// item as XML.
    	String retItemXmlStr = null;
		
    	try{
	    	// read the file contents into a string
	    	byte[] itemXmlBytes = FileUtil.getInstance().readBytes(localFileName);
	    	String itemXmlStr = new String(itemXmlBytes, "utf-8");
		   	 
		   	// create the item in eSciDoc
	        ESciDocRestSession escidocRestSession = ESciDocRestSession.getInstance(cookieId);
	        Item retItem = escidocRestSession.createItemInContainer(containerId, itemXmlStr);
	        retItemXmlStr = retItem.toXmlString();

	        MpdlXmlRpcDocHandler docHandler = MpdlXmlRpcDocHandler.getInstance();
	        // The eXist id is read from the submitted XML, while the component id is read from the
	        // item eSciDoc returned.
	        String existId = escidocRestSession.getFirstEXistId(itemXmlStr);
	        String componentContentId = escidocRestSession.getFirstComponentId(retItemXmlStr);
	        File tmpUploadExistFile = File.createTempFile("exist", ".xml",  new File(FILE_UPLOAD_TEMP_DIRECTORY));
	        String tmpUploadExistFileName = tmpUploadExistFile.getPath();
	        // The component content is downloaded into a second temp file and handed to the eXist
	        // handler by path.
	        escidocRestSession.saveComponentContentToLocalFile(componentContentId, tmpUploadExistFileName);
	        docHandler.saveDocumentFile(tmpUploadExistFileName, existId);

	        // delete local file
	        FileUtil.getInstance().deleteFile(localFileName);
	        FileUtil.getInstance().deleteFile(tmpUploadExistFileName);
	        
    	} catch (Exception e){
            // Every failure, including IO and decoding errors, is wrapped in an
            // ApplicationException.
            throw new ApplicationException(e);
    	}

    	return retItemXmlStr;
    }
    
    
    
    /**
     * Resolves an item path to its eXist document location: it extracts the item id, fetches the
     * item XML through the session for cookieId, and reads the item's first eXist id.
     */
    private String getExistDocUrl(String cookieId, String escidocUrl) throws ApplicationException{
        ESciDocRestSession escidocRestSession = ESciDocRestSession.getInstance(cookieId);
		String itemId = this.getESciDocItemId(escidocUrl);
        String itemXmlStr = escidocRestSession.getItem(itemId);
        String existDocUrl = this.getEXistDocUrl(itemXmlStr);
        return existDocUrl;
    }
    
    
    
	/**
	 * For queryType "uri", xQuery is a script path run as given; for "string", the query text is
	 * sent as parameter "xquery" to the fixed interface script. Any other queryType returns null.
	 */
	private String xquery(String queryType, String xQuery, String xmlParameters, int startRecord, int maximumRecords) throws ApplicationException{
		String xQueryMethod = "/mpdl/interface/xquery.xql";
		String xQueryPath = "";
		String xqueryResult = null;
				
		if (queryType.equals("uri")){
			xQueryPath = xQuery;
			xqueryResult = this.xqueryByPath(xQueryPath, xmlParameters, startRecord, maximumRecords);
		} else if (queryType.equals("string")){
			xQueryPath = xQueryMethod;
			// Escaped because query text such as a < b would otherwise break the XML that is
			// parsed later.
			String paramXQuery = "<param name=\"xquery\">"+StringUtilEscapeChars.forXML(xQuery)+"</param>";
		
			String params = "<params>"+paramXQuery+"</params>";
			// Merged into the caller's <params> before its closing tag, so the xquery param joins
			// existing ones such as "document".
			if (xmlParameters!=null){
				int index = xmlParameters.indexOf("</params>");
				params = xmlParameters.substring(0, index)+paramXQuery+xmlParameters.substring(index);
			}
			
			xqueryResult = this.xqueryByPath(xQueryPath, params, startRecord, maximumRecords);
		}
		
		return xqueryResult;
	}

	/**
	 * Builds the request path. For example, <params><param name="a">x y</param></params> with
	 * startRecord 1 and maximumRecords 10 gives path?a=x+y&startRecord=1&maximumRecords=10. Values
	 * of -1 are omitted, and no "?" is added when nothing remains.
	 */
	private String xqueryByPath(String xQueryPath, String xmlParameters, int startRecord, int maximumRecords) throws ApplicationException{
		String requestName = xQueryPath;
		String parameters = getUrlStringByXmlParams(xmlParameters);
		if (startRecord!=-1){
			parameters = parameters+"&startRecord="+startRecord;
		}
		if (maximumRecords!=-1){
			parameters = parameters+"&maximumRecords="+maximumRecords;
		}
		if (!parameters.equals("")){
			requestName = requestName+"?"+parameters;
		}
		
		// No cookie is forwarded to eXist for query requests.
		String xqueryResult = performGetRequest(requestName, null);
		return xqueryResult;
	}
	
	
	/**
	 * Pairs names and values by position: the n-th name attribute with the string value of the
	 * n-th param element. Values are URL-encoded as UTF-8; names are not encoded.
	 */
	private String getUrlStringByXmlParams(String xmlParameters) throws ApplicationException {
		String parameters = "";
		if (xmlParameters!=null){
			XmlUtil xmlUtil = XmlUtil.getInstance();
			ArrayList<String> paramNames = xmlUtil.evaluateToStringArray(xmlParameters, "//param/@name", null);
			ArrayList<String> paramValues = xmlUtil.evaluateToStringArray(xmlParameters, "//param", null);
			int size = paramValues.size();
			for (int i=0;i<size;i++){
				String paramName = paramNames.get(i);
				String paramValue = paramValues.get(i);
				String paramValueEncoded = encode(paramValue);
				parameters = parameters+paramName+"="+paramValueEncoded+"&";
			}
			// the last "&" is dropped (<params/> gives none)
			if (size > 0)
				parameters = parameters.substring(0,parameters.length()-1);
		}
		return parameters;
	}
	
	
	/**
	 * Returns null for null item XML; otherwise the item's first eXist id, read through a session
	 * obtained with a null cookie.
	 */
	private String getEXistDocUrl(String itemXmlStr) throws ApplicationException{
		String retStr = null;
		if (itemXmlStr!=null){
			ESciDocRestSession escidocRestSession = ESciDocRestSession.getInstance(null);
			retStr = escidocRestSession.getFirstEXistId(itemXmlStr);
		}
		return retStr;
	}
	
	
	/**
	 * Returns the path from /ir/container/escidoc: up to the next slash or the end. 22 is the
	 * length of that marker, so /ir/container/escidoc:42/x yields /ir/container/escidoc:42.
	 */
	private String getESciDocContainerId(String escidocUrl){
		String retStr = null;
		int index = escidocUrl.indexOf("/ir/container/escidoc:");
		int indexNum = index+22;
		int indexNext = escidocUrl.indexOf("/", indexNum);
		if (indexNext==-1){
			indexNext = escidocUrl.length();
		}
		retStr = escidocUrl.substring(index, indexNext);
		return retStr;
	}

	
	/**
	 * Same scheme with the 17-character marker /ir/item/escidoc:;
	 * /ir/item/escidoc:123/exist:xquery/execute yields /ir/item/escidoc:123.
	 */
	private String getESciDocItemId(String escidocUrl){
		String retStr = null;
		int index = escidocUrl.indexOf("/ir/item/escidoc:");
		int indexNum = index+17;
		int indexNext = escidocUrl.indexOf("/", indexNum);
		if (indexNext==-1){
			indexNext = escidocUrl.length();
		}
		retStr = escidocUrl.substring(index, indexNext);
		return retStr;
	}
	

	
	/**
	 * Every Java platform supports UTF-8, so the wrapped exception is not expected in practice.
	 */
	private String encode(String str) throws ApplicationException{
		String retStr = null;
		try{
			retStr = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e){
			throw new ApplicationException(e);
		}
		return retStr;
	}
	
	
	
	
	/**
	 * Returns the value of the first cookie with this name, or null when none matches or the
	 * request has no cookies.
	 */
	private String getCookieValue(Cookie[] cookies, String name){
		String value = null;
		// the request carries no cookies at all
		if (cookies==null){
			return value;
		}
		for (int i=0;i<cookies.length;i++){
			Cookie c = cookies[i];
			String n = c.getName();
			if ( n.equals(name)){
				value = c.getValue();
				break;
			}
		}
		return value;
	}
	
	
	
	private String performGetRequest(String requestName, String cookieId) throws ApplicationException{
		String resultStr = "";
		try{
			// The URL is built from the host and port constants; requestName must begin with "/"
			// and already carry its query string.
			String urlStr = "http://"+MpdlConstants.MPDL_EXIST_HOST_NAME+":"+MpdlConstants.MPDL_EXIST_PORT+requestName;
            GetMethod method = new GetMethod(urlStr); 


            // if the cookieId exists set the cookie in the request
            if (cookieId!=null){
                // The value is sent verbatim as the entire Cookie header.
                method.setRequestHeader("Cookie", cookieId);
            }
            
            // A new HttpClient is made per call. The response body is read fully into memory and
            // decoded as UTF-8, whatever charset the server declares.
            HttpClient httpClient= new HttpClient();
            httpClient.executeMethod(method);
            
            // ByteStream handling
            byte[] responseBody = method.getResponseBody();
            resultStr = new String( responseBody, "utf-8" ); 

            method.releaseConnection();

		} catch(HttpException e){
            throw new ApplicationException(e);
		} catch (IOException e) {
            throw new ApplicationException(e);
		}
        return resultStr;
	}
	
	

}

/*
 * Answers GET lookups by reading the request parameters, filling in defaults, and fetching
 * matching lemmas from the lexicon handler obtained once in init. It gathers every form of those
 * lemmas into a table keyed by form name, so each name appears once, then sorts them and renders
 * them as XML, HTML or a plain space-separated string. The lexicon handler field is shared by all
 * requests and must be set by init before doGet runs. The elapsed time reported in the output
 * covers the lookup and sorting, but not the rendering.
 */
package de.velnevio.mpiwg.berlin.mpdl.servlets.lt;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.db.LexHandler;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Form;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Lemma;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet handles a get form request for requested query string.
 * 
 * Parameter: query: The lemma(s) to lookup.
 * Parameter: language: Language of the lexicon table to use.
 * Parameter: outputFormat: Available: xml | html | string
 * Parameter: outputType: Available: compact | full
 * Parameter: normalization: Available: none | reg | reg norm
 *
 */
public class GetForms extends HttpServlet {

	  private static final long serialVersionUID = 1L;
	  /**
	   * Set once in init and then only read by doGet, so concurrent requests share the same
	   * handler instance.
	   */
	  private LexHandler lexHandler;
	
	  @Override
	  public void init(ServletConfig config) throws ServletException {
	    super.init(config);
	    
	    try {
	      // A failed lookup is rethrown as ServletException, so init fails and the servlet is not
	      // put into service.
	      this.lexHandler = LexHandler.getInstance();
	    } catch (ApplicationException e) {
	      throw new ServletException(e);
	    }
	  }

	  /*
	   * (non-Javadoc)
	   * @see
	   * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
	   * , javax.servlet.http.HttpServletResponse)
	   */
	  @Override
	  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	    
	    // The timestamp is taken before any work, so the reported time includes parameter
	    // handling, the lexicon lookup, deduplication and sorting.
	    Date begin = new Date();
	    // The request encoding must be set before the first getParameter call to take effect when
	    // decoding parameters, and the response encoding must be set before getWriter is obtained.
	    request.setCharacterEncoding("utf-8");
	    response.setCharacterEncoding("utf-8");
	    
		String query = request.getParameter("query");
		String language = request.getParameter("language");
		String outputFormat = request.getParameter("outputFormat");
		String outputType = request.getParameter("outputType");
		String normalization = request.getParameter("normalization");

		// Missing or unrecognised values fall back to defaults; for example, outputFormat=json
		// becomes "xml", and any normalization other than the three listed values becomes "norm".
		if (language==null) language = "eng";
		if (outputFormat==null || !(outputFormat.equals("xml") || outputFormat.equals("html") || outputFormat.equals("string"))) outputFormat = "xml";
		if (outputType==null || !(outputType.equals("compact") || outputType.equals("full"))) outputType = "compact";
		if (normalization==null || !(normalization.equals("none") || normalization.equals("reg") || normalization.equals("reg norm"))) normalization = "norm";
	    
	    // Query and language come straight from the client, so they are escaped before being
	    // echoed; the other three values are by now limited to fixed literals. A missing query
	    // becomes the text "null" here, because escapeXml returns null.
	    String xmlQueryString = "<query>"
	  	      				  + "<name>" + escapeXml(query) + "</name>"
	  	      				  + "<language>" + escapeXml(language) + "</language>"
	  	      				  + "<outputFormat>" + outputFormat + "</outputFormat>"
	  	      				  + "<outputType>" + outputType + "</outputType>"
	  	      				  + "<normalization>" + normalization + "</normalization>"
	  	      				  + "</query>";
	    
	    try {
	    	
	    	/*
	    	 * set content type/format
	    	 */
		    if (outputFormat != null && outputFormat.equals("xml")) {
		        response.setContentType("text/xml");
		    } else if (outputFormat != null && (outputFormat.equals("html") || outputFormat.equals("string"))) {
		        response.setContentType("text/html");
		    } else {
		        response.setContentType("text/xml");
		    }
	      
		    // getWriter is obtained only after the content type and encoding are set, so the
		    // writer picks up the utf-8 charset.
		    PrintWriter out = response.getWriter();
			// A missing or empty query ends the request with this message alone, and no lookup is
			// made.
			if (query == null || query.isEmpty()) {
				out.print("request parameter query is empty. Please specify a query.");
				out.close();
				
				return;
			}
	
			// The result may be null or empty; both cases leave the form list empty below.
			ArrayList<Lemma> lemmas = this.lexHandler.getLemmas(query, "lemma", language, normalization);
			
			/*
			 * we want the forms only and no special set of lemmas with forms
			 * so fetch first all forms and put them in a hash table (this
			 * avoids possible duplicates).
			 */
			Hashtable<String, Form> formsHashtable = new Hashtable<String, Form>();
	
			ArrayList<Form> forms = new ArrayList<Form>();
			
			if (lemmas != null && !lemmas.isEmpty()) {
				
				for (int i = 0; i < lemmas.size(); i++) {
					
					Lemma lemma = lemmas.get(i);
					ArrayList<Form> lemmaForms = lemma.getFormsList();
					
					for (int j = 0; j < lemmaForms.size(); j++) {
						
						Form form = lemmaForms.get(j);
						// Keying by form name collapses duplicates, and the later put wins. If
						// lemmas A and B both list "ran", only B's Form object is kept.
						formsHashtable.put(form.getFormName(), form);
					}
				}
			}
			
			// Hashtable.values() has no defined order, so the sort is what makes the output order
			// stable; it relies on Form being Comparable.
			forms.addAll(formsHashtable.values());
			Collections.sort(forms);
			String baseUrl = getBaseUrl(request);
		    Date end = new Date();
		    String elapsedTime = String.valueOf(end.getTime() - begin.getTime());
			
	        /*
	         * ************************* xml output *****************************
	         */
		    String result = "";
	        if (outputFormat != null && outputFormat.equals("xml")) {
	        	result = createXmlOutputString(query, forms, outputType, baseUrl, xmlQueryString, elapsedTime);
	        } else if (outputFormat != null && outputFormat.equals("html")) {
			/*
			 * ************************* html output *****************************
			 */
				  result = createHtmlOutputString(query, forms, outputType, elapsedTime);
	        } else if (outputFormat != null && outputFormat.equals("string")) {
	        	/*
	        	 * output as string
	        	 */
	        	result = createStringOutputString(forms);
	        } else {
	        	result = createXmlOutputString(query, forms, outputType, baseUrl, xmlQueryString, elapsedTime);
	        }
	        
	        out.print(result);
	        out.close();
	        
	      } catch (ApplicationException e) {
	        throw new ServletException(e);
	      }
	  }

	  /*
	   * (non-Javadoc)
	   * 
	   * @see
	   * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
	   * , javax.servlet.http.HttpServletResponse)
	   */
	  @Override
	  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	  }

	  private String getBaseUrl(HttpServletRequest request) {
	    if (request.getServerPort() == 80 || request.getServerPort() == 443)
	      return request.getScheme() + "://" + request.getServerName() + request.getContextPath();
	    else
	      return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
	  }

	  /*
	   * escape markup characters of request values echoed into xml/html output
	   */
	  private String escapeXml(String value) {
	    // Null passes straight through, so callers concatenating the result get the text "null".
	    if (value == null)
	      return null;
	    // "&" must be replaced first, otherwise the "&" inside "&lt;" and the other entities would
	    // be escaped a second time.
	    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	  }
	  
	  /**
	   * Builds the document by string concatenation. When there are no forms, the whole morphology
	   * element is omitted, leaving only the provider, the echoed query and the elapsed time.
	   */
	  private String createXmlOutputString(String query, ArrayList<Form> forms, String outputType, String baseUrl, String xmlQueryString, String elapsedTime) {

		    String result = "<result>";
		    // The base URL computed from the request is embedded here, so the text varies with the
		    // host and port the client used.
		    result += "<provider>" + "MPIWG MPDL language technology service (see: " + baseUrl + "), Max Planck Institute for the History of Science, Berlin." + "</provider>";
		    result += xmlQueryString;
	        result += "<elapsed-time-ms>" +  elapsedTime + "</elapsed-time-ms>";
	        if (forms != null && !forms.isEmpty()) {
	        	result += "<morphology>";
	        	result += "<forms>";
	        	for (int i = 0; i < forms.size(); i++) {
	        		result += "<form>";
	        		Form f = forms.get(i);
	        		String formName = f.getFormName();
	        		String language = f.getLanguage();        		
	        		String formProvider = f.getProvider();
	        		String lemmaName = f.getLemmaName();
	        		// Form values are inserted as returned by Form, without escaping.
	        		result += "<provider>" + formProvider +"</provider>";
	        		result += "<language>" + language +"</language>";
	        		result += "<lemmaName>" + lemmaName +"</lemmaName>";
	        		result += "<formName>" + formName +"</formName>";
	        		result += "</form>";
				}
	        	result += "</forms>";
	        	result += "</morphology>";
	        }
	        result += "</result>";
		    
		    return result;
		  }

	  /**
	   * The query is escaped in the title and heading; the form values in the list are inserted
	   * unchanged.
	   */
	  private String createHtmlOutputString(String query, ArrayList<Form> forms, String outputType, String elapsedTime) {

			String result = "";

			result += "<html>";
	        result += "<head>";
			result += "<title>Lemmas for: " + "\"" + escapeXml(query) + "\"" + "</title>";
	        result += "</head>";
	        result += "<body>";
	        result += "<table align=\"right\" valign=\"top\">";
	        result += "<td>" + "[<i>This is a MPIWG MPDL language technology service</i>] <a href=\"/mpiwg-mpdl-lt-web/index.html\"><img src=\"/mpiwg-mpdl-lt-web/images/info.png\" valign=\"bottom\" width=\"15\" height=\"15\" border=\"0\" alt=\"MPIWG MPDL language technology service\"/></a>" +  "</td>";
	        result += "</table>";
			result += "<p/>";
			result += "<h1>Forms for: " + "\"" + escapeXml(query) + "\"" + "</h1>";

			if (forms != null && !forms.isEmpty()) {
				result += "<h3>Morphology</h3>";
				result += "<ul>";
				result += "<p/>";

				/*
				 * don't abbreviate anything (full format)
				 */
				if (outputType != null && outputType.equals("full")) {

		            // Full format writes one list item per form, together with its provider,
		            // language and lemma name.
		            for (int i = 0; i < forms.size(); i++) {
		            	result += "<li>";
		            	Form f = forms.get(i);
		            	String formName = f.getFormName();            	
		            	String formProvider = f.getProvider();
		            	String language = f.getLanguage();
		            	String lemmaName = f.getLemmaName();
		            	result += formName + " (data provider: " + formProvider + ", language: " + language + ", lemmaName: " + lemmaName + ")";
		    	        result += "</li>";
		    		}
		        	
				} else if (outputType == null || outputType.equals("compact")) {	
		        	/*
		        	 * aggregate all forms (compact format) 
		        	 */
		            result += "<li>";
	            	// Compact format joins all names into one list item separated by ", ". The
	            	// list is known to be non-empty here, so cutting the last two characters
	            	// removes exactly the trailing separator; for example, ran, run gives "ran,
	            	// run".
	            	for (int i = 0; i < forms.size(); i++) {
		            	Form f = forms.get(i);
		            	String formName = f.getFormName();
		            	result += formName + ", ";
		    		}
	            	result = result.substring(0, result.length() - 2);
	    	        result += "</li>";
				} else if (outputType.equals("string")) {
					/*
					 * output as string
					 */
					for (int i = 0; i < forms.size(); i++) {
		            	Form f = forms.get(i);
		            	String formName = f.getFormName();
		            	result += formName + " ";
		    		}
					// Removes the single trailing space left after the last name.
					result = result.substring(0, result.length() - 1);
				}
				
			}
			
			// The footer with the elapsed time is written whether or not any forms were found.
			result += "<hr/>";
	        result += "<p/>";
	        result += "Elapsed time: " + elapsedTime + " ms, see the <a href=\"/mpiwg-mpdl-lt-web/index.html\">service description</a> of this page, if you find a bug <a href=\"https://tracker.example/newticket\">let us know</a>";
	        result += "</body>";
	        result += "</html>";
	        
	        return result;
	  }
	  
	  /**
	   * Joins the names with single spaces; for example, ran and run give "ran run". An empty list
	   * yields an empty string, and the isEmpty check prevents substring from being called with an
	   * end of -1.
	   */
	  private String createStringOutputString(ArrayList<Form> forms) {
		  
		  String result = "";
	      for (int i = 0; i < forms.size(); i++) {
	        Form f = forms.get(i);
	        String formName = f.getFormName();
	        result += formName + " ";
		  }
		  if (!result.isEmpty())
			  result = result.substring(0, result.length() - 1);
		  
		  return result;
	  }
}

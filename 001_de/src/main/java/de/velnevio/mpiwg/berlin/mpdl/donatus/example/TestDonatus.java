/*
 * Builds a small word-tagged document in two languages and sends it for morphological analysis
 * through a DonatusXmlRpcClient, then prints the result. The constructor runs init, so the client
 * exists before any analyze overload delegates to it. A lower-level path, askDonatus, skips that
 * client: it wraps one word in a wtag, calls "donatus.analyze" over XML-RPC, and parses the
 * returned morphology XML with a SAX handler. lineInputAnalyzer feeds lines typed on standard
 * input one by one into askDonatus; main runs only the two-language example.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.example;

import org.apache.xerces.parsers.SAXParser;

import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusConstants;
import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusMorphologyDocument;
import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusWtagContainer;
import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusWtagDocument;
import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusWtagSection;
import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusXmlRpcClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Test-Class for donatus-xmlrpc-handler
 *
 */
public class TestDonatus {
	/**
	 * Set once by init in the constructor; both analyze overloads delegate to it.
	 */
	private DonatusXmlRpcClient donatusXmlRpcClient = null;
	
	/**
	 * The returned DonatusMorphologyDocument is printed through its string form.
	 */
	public static void main(String[] args) {
		TestDonatus testDonatus = new TestDonatus();
        System.out.println(testDonatus.analyzeMonte037());     
	}
	
	  public TestDonatus() {
		  this.init();
	  }

	private void init() {
		donatusXmlRpcClient = new DonatusXmlRpcClient();
	}
	
	/**
	 * Object form: the whole wtag document goes out in one call and comes back as a morphology
	 * document.
	 */
	private DonatusMorphologyDocument analyze(DonatusWtagDocument doc) {
		return donatusXmlRpcClient.analyze(doc);
	}
	
    /**
     * Builds an Italian section with sentences "1" and "2" and a Latin section with sentence "1",
     * adds both to one document for the locator, and analyzes it in a single request.
     */
    private DonatusMorphologyDocument analyzeMonte037() {
    	String locator = "http://archimedes/037.xml";
    	int docId = 4711;
    	
        String languageIt = "it";
        // Each list holds the words of one sentence in reading order; they are passed to the
        // container as given, with no escaping applied here.
        ArrayList<String> s1It = new ArrayList<String>();
	        s1It.add("LE");
	        s1It.add("MECHANICHE");
	        s1It.add("DELL");
	        s1It.add("ILLVSTRISS");
	        s1It.add("SIG");
	        s1It.add("GVIDO");
	        s1It.add("VBALDO");
	        s1It.add("DE");
	        s1It.add("MARCHESI");
	        s1It.add("DEL");
	        s1It.add("MONTE");
	        s1It.add("LE");
        ArrayList<String> s2It = new ArrayList<String>();
	        s2It.add("TRADOTTE");
	        s2It.add("IN");
	        s2It.add("VOLGARE");
	        s2It.add("DAL");
	        s2It.add("SIG");
	        s2It.add("FILIPPO");
	        s2It.add("PIGAFETTA");
	        s2It.add("Nellequali");
	        s2It.add("&#x17F;i");
	        s2It.add("contiene");
	        s2It.add("la");
        // A container takes the element name "s", a sentence id and its word list; the ids only
        // need to be distinct within a section.
        DonatusWtagContainer sIt1 = new DonatusWtagContainer("s", "1", s1It);
        DonatusWtagContainer sIt2 = new DonatusWtagContainer("s", "2", s2It);
        DonatusWtagSection sectionIt = new DonatusWtagSection(languageIt);
        sectionIt.addContainer(sIt1);
        sectionIt.addContainer(sIt2);
        
        
        String languageLa = "la";
        ArrayList<String> s1La = new ArrayList<String>();
	        s1La.add("GVIDIVBALDI");
	        s1La.add("E");
	        s1La.add("MARCHIONIBVS");
	        s1La.add("MONTIS");
	        s1La.add("MECHANICORVM");
	        s1La.add("LIBER");
        DonatusWtagContainer sLa1 = new DonatusWtagContainer("s", "1", s1La);
        DonatusWtagSection sectionLa = new DonatusWtagSection(languageLa);
        sectionLa.addContainer(sLa1);
        
        // Sections are added Italian first, then Latin, and keep that order in the document.
        DonatusWtagDocument donatusWtagDocument = new DonatusWtagDocument(locator);
        donatusWtagDocument.addSection(sectionIt); 
        donatusWtagDocument.addSection(sectionLa); 
        
		return this.analyze(donatusWtagDocument);
	}
	
	/**
	 * String form: the document is passed as raw XML text together with a locator and a single
	 * language.
	 */
	private String analyze(String locator, String language, String documentString) {
		return donatusXmlRpcClient.analyze(locator, language, documentString);
	}

	/**
	 * Wraps the word in a one-sentence wtag whose section is tagged "de"; the word is concatenated
	 * directly, so any markup characters in it become part of the request XML.
	 */
	private String askDonatus(String word) throws XmlRpcException,  IOException {
		String WTAG_START = "<wtag locator=\"xxx\"><section lang=\"de\"><s id=\"3.2\"><w>";
		String WTAG_END = "</w></s></section></wtag>";

	    ParseDonatusResult ch = new ParseDonatusResult();
	    
	    try {
		    URL url = new URL ("http", DonatusConstants.SERVER_NAME, DonatusConstants.PORT, DonatusConstants.URI_RPC_CALL);	
		    XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		    config.setServerURL(url);
		    XmlRpcClient xmlClient = new XmlRpcClient();
		    xmlClient.setConfig(config);
	
		    String wtag = WTAG_START + word + WTAG_END;
		    Vector<byte[]> params = new Vector<byte[]>();
		    // The request carries a single parameter, the whole wtag encoded as UTF-8 bytes.
		    params.add(wtag.getBytes("UTF8"));
		    
		    // The response is expected to be a map; its "morphData" entry must be a byte array, or
		    // the cast below throws.
		    Map donatusReturn = (Map) xmlClient.execute("donatus.analyze", params);
	
		    // "morphData" comes back as UTF-8 bytes and is decoded before parsing.
		    Object morphData = donatusReturn.get("morphData");
		    String morphXml = new String( (byte[]) morphData, "UTF8");
	
		    XMLReader parser = new SAXParser();
		    // do not resolve external entities or DTDs of the server response
		    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    parser.setContentHandler(ch);
		    Reader reader = new StringReader(morphXml);
		    InputSource input = new InputSource(reader);
		    parser.parse(input);
		    
	    } catch (SAXException e) {
			e.printStackTrace();
     } catch (MalformedURLException e) {
			e.printStackTrace();
		}
	    // On a SAX or URL error the trace is printed and whatever value the handler holds is
	    // returned; XmlRpcException and IOException go to the caller.
	    return ch.value;
	  }
	

	  /**
	   * Reads standard input as UTF-8, one query per line, until end of input or a blank line; a
	   * failed query prints its trace and the loop goes on.
	   */
	  private void lineInputAnalyzer() {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(System.in, "UTF8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		while (true) {
			  System.out.println("Enter query: ");
			  String line = null;
			  try {
				  line = in.readLine();
			  } catch (IOException e) {
				e.printStackTrace();
			  }

			  if (line == null || line.length() == -1)
			    break;
	
			  // Trimming happens before the empty check, so a line of only spaces also ends the
			  // loop.
			  line = line.trim();
			  if (line.length() == 0)
			    break;
	
			  try {
				  String donatusResponse = askDonatus(line);
				  System.out.println(donatusResponse);
			  } catch (XmlRpcException e) {
				e.printStackTrace();
			  } catch (IOException e) {
				e.printStackTrace();
			  }
		  }
		}

}

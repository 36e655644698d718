package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import org.apache.xerces.parsers.SAXParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Client of the Donatus server (DonatusConstants.SERVER_NAME, PORT, URI_RPC_CALL): the XML-RPC
 * method "donatus.analyze" takes a wtag document as UTF-8 bytes and answers a struct whose member
 * "morphData" holds the morphology document as UTF-8 bytes. Errors are printed and give null.
 */
public class DonatusXmlRpcClient {
	/**
	 * This stays null if the server URL cannot be built in the constructor.
	 */
	private XmlRpcClient xmlClient = null;

	public DonatusXmlRpcClient() {
		try {
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(new URL("http", DonatusConstants.SERVER_NAME, DonatusConstants.PORT, DonatusConstants.URI_RPC_CALL));
			xmlClient = new XmlRpcClient();
			xmlClient.setConfig(config);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The result's document URI is the locator of the wtag document.
	 */
	public DonatusMorphologyDocument analyze(DonatusWtagDocument donatusWtagDocument) {
		// This stays null if any step below throws one of the caught exceptions, so the caller
		// gets null instead of the exception.
		DonatusMorphologyDocument morphologyDocument = null;
		try {
			byte[] wtagBytes = donatusWtagDocument.getXmlString().getBytes(StandardCharsets.UTF_8);
			byte[] morphBytes = analyze(wtagBytes);
			XMLReader parser = new SAXParser();
			// do not resolve external entities or DTDs of the server response
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// No fallback language is given, so a lemma without a lang attribute gets a null
			// language.
			DonatusMorphologyDocumentContentHandler contentHandler = new DonatusMorphologyDocumentContentHandler(donatusWtagDocument.getLocator(), null);
			parser.setContentHandler(contentHandler);
			parser.parse(new InputSource(new ByteArrayInputStream(morphBytes)));
			morphologyDocument = contentHandler.getResult();
			// The bytes that were sent are kept, so the result carries the exact wtag document it
			// answers.
			morphologyDocument.setWtagBytes(wtagBytes);
		} catch (XmlRpcException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return morphologyDocument;
	}

	/**
	 * Sends the XML (e.g. sentences with their words: &lt;s id="1"&gt;&lt;w&gt;...&lt;/w&gt;&lt;/s&gt;) as the one
	 * section, of the given language, of a wtag document and answers the morphology document as a
	 * string.
	 */
	public String analyze(String locator, String language, String xml) {
		// Locator, language and xml are put into the document as they are.
		String wtag = "<wtag locator=\"" + locator + "\"><section lang=\"" + language + "\">" + xml + "</section></wtag>";
		String morphology = null;
		try {
			morphology = new String(analyze(wtag.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		} catch (XmlRpcException e) {
			e.printStackTrace();
		}
		return morphology;
	}

	private byte[] analyze(byte[] wtagBytes) throws XmlRpcException {
		// The wtag goes as one byte-array parameter, which XML-RPC carries as base64. The answer
		// has to be a struct for the cast to succeed.
		Map donatusReturn = (Map) xmlClient.execute("donatus.analyze", new Object[] {wtagBytes});
		// A struct without a morphData member gives null.
		return (byte[]) donatusReturn.get("morphData");
	}
}

/*
 * The constructor reads every forms file into two tables before the XML-RPC server exists.
 * lemmaForms maps language###lemma to each form and its analysis strings, in file order.
 * formLemmas maps language###lower-cased form to its lemmas. A donatus.analyze call parses the
 * wtag bytes with SAX and keeps each matched lemma key once, in first-seen order. It then writes
 * the morphology XML by concatenation through escape. Both tables get a key for a form in the same
 * step, so every collected lemma key is found in lemmaForms. Forms lacking language, form-name or
 * lemma-name are skipped.
 */
package de.velnevio.mpiwg.berlin.mpdl.stubs.donatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.WebServer;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stands in for the Donatus morphology server (XML-RPC method "donatus.analyze"), which cannot be
 * had here. It takes a wtag document (&lt;wtag&gt;&lt;section lang&gt;...&lt;w&gt;word&lt;/w&gt;...) as bytes, looks
 * up each word, lower-cased, in its forms table and answers the struct member "morphData": a
 * morphology document with, for each lemma found, all forms that the table has for that lemma
 * (&lt;lemma form lang&gt;&lt;variant form&gt;&lt;analysis desc/&gt;&lt;/variant&gt;&lt;/lemma&gt;). Unknown words are left out.
 * The forms table is read from forms files (&lt;forms&gt;&lt;form&gt;&lt;provider/&gt;&lt;language/&gt;&lt;form-name/&gt;
 * &lt;lemma-name/&gt;&lt;pos/&gt;...&lt;/form&gt;&lt;/forms&gt;); the other children of a form make its analysis.
 *
 * Start: java -Dexist.home=exist -cp ... DonatusServer. It listens on 127.0.0.1, port donatus.port
 * of exist.home/mpdl/extensions/mpdl-modules/mpdl-system.properties, and reads the files
 * exist.home/webapp/WEB-INF/dataMpdl/dataFiles/*-forms.xml.
 */
public class DonatusServer {
	private static final List<String> NO_ANALYSIS = List.of("provider", "language", "form-name", "lemma-name");
	// language###lemma -> form -> analyses
	private Map<String, Map<String, List<String>>> lemmaForms = new LinkedHashMap<>();
	// language###form (lower case) -> lemmas
	private Map<String, Set<String>> formLemmas = new HashMap<>();
	private WebServer webServer;

	public static void main(String[] args) throws Exception {
		String existHome = System.getProperty("exist.home", "exist");
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(existHome + "/mpdl/extensions/mpdl-modules/mpdl-system.properties")) {
			settings.load(in);
		}
		File[] formsFiles = new File(existHome + "/webapp/WEB-INF/dataMpdl/dataFiles").listFiles((dir, name) -> name.endsWith("-forms.xml"));
		DonatusServer server = new DonatusServer(Integer.parseInt(settings.getProperty("donatus.port")), formsFiles);
		server.start();
		System.out.println("Donatus stand-in on http://127.0.0.1:" + server.getPort() + "/cgi-bin/donatus-rpc with " + server.formLemmas.size() + " forms from " + formsFiles.length + " files");
	}

	/**
	 * Port 0 takes a free port (see getPort after start).
	 */
	public DonatusServer(int port, File... formsFiles) throws Exception {
		for (File formsFile : formsFiles) {
			readForms(formsFile);
		}
		webServer = new WebServer(port, InetAddress.getByName("127.0.0.1"));
		webServer.getXmlRpcServer().setHandlerMapping(name -> {
			if (!name.equals("donatus.analyze")) {
				throw new XmlRpcNoSuchHandlerException("No such method: " + name);
			}
			return request -> analyze((byte[]) request.getParameter(0));
		});
	}

	public void start() throws IOException {
		webServer.start();
	}

	public int getPort() {
		return webServer.getPort();
	}

	public void stop() {
		webServer.shutdown();
	}

	private Map<String, Object> analyze(byte[] wtag) throws XmlRpcException {
		// language###lemma of the words, in the order they come
		Set<String> lemmaKeys = new LinkedHashSet<>();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(wtag), new DefaultHandler() {
				String language;
				StringBuilder word;

				public void startElement(String uri, String localName, String qName, Attributes attrs) {
					if (qName.equals("section")) {
						language = attrs.getValue("lang");
					} else if (qName.equals("w")) {
						word = new StringBuilder();
					}
				}

				public void characters(char[] ch, int start, int length) {
					if (word != null) {
						word.append(ch, start, length);
					}
				}

				public void endElement(String uri, String localName, String qName) {
					if (qName.equals("w")) {
						for (String lemma : formLemmas.getOrDefault(language + "###" + word.toString().trim().toLowerCase(), Set.of())) {
							lemmaKeys.add(language + "###" + lemma);
						}
						word = null;
					}
				}
			});
		} catch (Exception e) {
			throw new XmlRpcException("Not a wtag document: " + e.getMessage(), e);
		}
		StringBuilder morph = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<morphology xmlns=\"http://archimedes.fas.harvard.edu/ns/morphology/3\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
		for (String lemmaKey : lemmaKeys) {
			String[] langLemma = lemmaKey.split("###", 2);
			morph.append("<lemma form=\"" + escape(langLemma[1]) + "\" lang=\"" + escape(langLemma[0]) + "\">");
			for (Map.Entry<String, List<String>> form : lemmaForms.get(lemmaKey).entrySet()) {
				morph.append("<variant form=\"" + escape(form.getKey()) + "\">");
				for (String desc : form.getValue()) {
					morph.append("<analysis desc=\"" + escape(desc) + "\" xlink:type=\"simple\"/>");
				}
				morph.append("</variant>");
			}
			morph.append("</lemma>\n");
		}
		morph.append("</morphology>\n");
		Map<String, Object> answer = new HashMap<>();
		answer.put("morphData", morph.toString().getBytes(StandardCharsets.UTF_8));
		return answer;
	}

	private void readForms(File formsFile) throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(formsFile, new DefaultHandler() {
			Map<String, String> fields;
			StringBuilder text = new StringBuilder();

			public void startElement(String uri, String localName, String qName, Attributes attrs) {
				if (qName.equals("form")) {
					fields = new LinkedHashMap<>();
				}
				text.setLength(0);
			}

			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			public void endElement(String uri, String localName, String qName) {
				if (qName.equals("form")) {
					String language = fields.get("language");
					String formName = fields.get("form-name");
					String lemma = fields.get("lemma-name");
					if (language != null && formName != null && lemma != null) {
						List<String> analysis = new ArrayList<>(fields.keySet());
						analysis.removeAll(NO_ANALYSIS);
						analysis.replaceAll(fields::get);
						lemmaForms.computeIfAbsent(language + "###" + lemma, k -> new LinkedHashMap<>()).computeIfAbsent(formName, k -> new ArrayList<>()).add(String.join(" ", analysis));
						formLemmas.computeIfAbsent(language + "###" + formName.toLowerCase(), k -> new LinkedHashSet<>()).add(lemma);
					}
					fields = null;
				} else if (fields != null && text.toString().trim().length() > 0) {
					fields.put(qName, text.toString().trim());
				}
				text.setLength(0);
			}
		});
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}

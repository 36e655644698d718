/*
 * Starts the GetForms servlet in Jetty on a free loopback port over a morphology store written
 * into a temporary folder, then requests it over HTTP. Setup order matters: the forms files are
 * copied, the data constants are pointed at the folder, DBMorphWriter writes the store, empty
 * lexicon databases are created, and only then does the server start. The shared url field holds
 * the base the requests are built on, and the server stops after the class.
 */
package de.velnevio.mpiwg.berlin.mpdl.servlets.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.app.Lexica;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.app.Lexicon;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.db.DBMorphWriter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GetForms in Jetty on 127.0.0.1, over the sample forms written by DBMorphWriter into a temporary
 * data folder (with empty lexica, which LexHandler opens).
 */
public class GetFormsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Server server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		// Only files whose names end in "-forms.xml" are copied from the shipped dataFiles folder.
		Path dataDir = tmp.getRoot().toPath();
		Files.createDirectories(dataDir.resolve("dataFiles"));
		for (File file : new File(MpdlConstants.MPDL_DATA_DIR, "dataFiles").listFiles((dir, name) -> name.endsWith("-forms.xml")))
			Files.copy(file.toPath(), dataDir.resolve("dataFiles").resolve(file.getName()));
		// Both data-folder constants are set before DBMorphWriter.main runs, so the writer reads
		// and writes the temporary folder.
		MpdlConstants.MPDL_DATA_DIR = MpdlConstants.MPDL_EXIST_DATA_DIR = dataDir.toString();
		DBMorphWriter.main(new String[0]);
		// Creates a Berkeley DB environment with one empty database for each lexicon, named after
		// the lexicon plus ".db", so that LexHandler has lexica to open.
		File polluxDir = Files.createDirectories(dataDir.resolve("dataBerkeleyDB/pollux")).toFile();
		EnvironmentConfig envConfig = new EnvironmentConfig();
		envConfig.setAllowCreate(true);
		Environment env = new Environment(polluxDir, envConfig);
		DatabaseConfig dbConfig = new DatabaseConfig();
		dbConfig.setAllowCreate(true);
		for (Lexicon lexicon : Lexica.getInstance().getLexicons())
			env.openDatabase(null, lexicon.getName() + ".db", dbConfig).close();
		// The environment is closed before the server starts.
		env.close();

		server = new Server();
		// The connector is given no port, so Jetty binds a free one when it starts; getLocalPort
		// is read only after start for that reason.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(GetForms.class, "/GetForms");
		server.setHandler(context);
		server.start();
		// The url ends in "?" so that get can append the query parameters as they are.
		url = "http://127.0.0.1:" + connector.getLocalPort() + "/GetForms?";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String get(String parameters) throws Exception {
		// Reads the whole response and decodes it as UTF-8; try-with-resources closes the stream.
		try (InputStream in = new URL(url + parameters).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void formsOfALemmaInEachOutputFormat() throws Exception {
		String xml = get("query=amo&language=la");
		// Without an outputFormat the answer is XML, with one form element for each form name.
		assertTrue(xml, xml.contains("<morphology><forms><form><provider>perseus</provider><language>la</language><lemmaName>amo</lemmaName><formName>amant</formName></form>"));
		assertTrue(xml, xml.endsWith("<formName>amo</formName></form></forms></morphology></result>"));
		assertEquals("amant amare amas amat amavit amo", get("query=amo&language=la&outputFormat=string"));
		assertTrue(get("query=amo&language=la&outputFormat=html").contains("<li>amant, amare, amas, amat, amavit, amo</li>"));
		// With outputType=full, each HTML list item also names the provider, the language and the
		// lemma.
		assertTrue(get("query=amo&language=la&outputFormat=html&outputType=full").contains("<li>amavit (data provider: perseus, language: la, lemmaName: amo)</li>"));
	}

	@Test
	public void emptyQueryGetsItsMessage() throws Exception {
		// An empty query gets this message even though no language is given.
		assertEquals("request parameter query is empty. Please specify a query.", get("query=&outputFormat=string"));
	}
}

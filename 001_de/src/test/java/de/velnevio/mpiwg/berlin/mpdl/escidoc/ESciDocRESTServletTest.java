package de.velnevio.mpiwg.berlin.mpdl.escidoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pelvilin.xquery.modules.EmbeddedExist;

import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.xmlrpc.MpdlXmlRpcDocHandler;

/**
 * The facade in the web application (exist/webapp on Jetty, on a free port, with the test database),
 * its GET on a stored sample document.
 */
public class ESciDocRESTServletTest {
	/**
	 * One server serves all tests; it is started in startWebApplication and stopped after the last
	 * test.
	 */
	private static Server jetty;

	@BeforeClass
	public static void startWebApplication() throws Exception {
		// the database runs before the web application, which then uses it
		EmbeddedExist.query("1");
		// Port 0 picks a free port, and the real port is read from the first connector once Jetty
		// has started.
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webApp = new WebAppContext(System.getProperty("exist.home") + "/webapp", "/mpdl");
		// GetForms is in 003_lt, not on this module's class path
		webApp.getServletHandler().setStartWithUnavailable(true);
		jetty.setHandler(webApp);
		jetty.start();
		// getLocalPort is known only after start, and get builds every URL from this constant.
		MpdlConstants.MPDL_EXIST_PORT = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
		MpdlXmlRpcDocHandler.getInstance().saveDocumentFile(MpdlConstants.MPDL_EXIST_DATA_DIR + "/documents/echo/zh/SongYingxing_1637.xml",
				"/echo/zh/SongYingxing_1637.xml");
	}

	@AfterClass
	public static void stopWebApplication() throws Exception {
		jetty.stop();
	}

	/**
	 * Reads the whole answer as UTF-8 and closes the stream even when reading fails. An HTTP error
	 * status makes openStream throw, which fails the test.
	 */
	private String get(String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + MpdlConstants.MPDL_EXIST_PORT + "/mpdl/escidoc" + path).openStream()) {
			return new String(in.readAllBytes(), "utf-8");
		}
	}

	@Test
	public void queryRunsOnTheStoredDocument() throws Exception {
		String query = "declare namespace echo=\"http://www.mpiwg-berlin.velnevio.de/ns/echo/1.0/\"; "
				+ "doc(\"/db/mpdl/documents/standard/echo/zh/SongYingxing_1637.xml\")//echo:s";
		// startRecord=2 with maximumRecords=1 asks for only the second of the three matching
		// sentences.
		String result = get("/exist:xquery/execute?query=" + URLEncoder.encode(query, "utf-8") + "&startRecord=2&maximumRecords=1");
		// The size attribute counts all matches, not just the record that is returned.
		assertTrue(result, result.startsWith("<result size=\"3\" startRecord=\"2\">"));
		// The text expected in the second sentence must be present, and the text of the first
		// sentence must be absent.
		assertTrue(result, result.contains("事物而既萬"));
		assertFalse(result, result.contains("天覆地載"));
	}

	@Test
	public void queryWithLessThanAndAmpersandRuns() throws Exception {
		// The query holds a "<" and an "&amp;" entity, both URL-encoded. The string literal yields
		// "a & b ", and counting the numbers below 3 in 1 to 5 gives 2. The answer must escape the
		// ampersand again.
		String query = "concat(\"a &amp; b \", count((1 to 5)[. < 3]))";
		assertEquals("<result size=\"1\" startRecord=\"1\">a &amp; b 2</result>",
				get("/exist:xquery/execute?query=" + URLEncoder.encode(query, "utf-8")));
	}

	@Test
	public void otherUrlIsNotSupported() throws Exception {
		// Removing \r makes the comparison independent of the line endings the servlet writes.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error>\nEsciDoc does not support your URL: /ir/context/escidoc:3</error>",
				get("/ir/context/escidoc:3").replace("\r", ""));
	}
}

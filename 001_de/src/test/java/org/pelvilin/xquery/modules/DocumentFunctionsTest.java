/*
 * Calls two XQuery module functions through EmbeddedExist: doc:getFragmentBetween on a stored
 * sample document, and mpdldoc:check-uri against a small local HTTP server. Queries are built as
 * strings, so literal values are quoted with XQuery's doubled apostrophes.
 */
package org.pelvilin.xquery.modules;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The functions of the doc and mpdldoc modules, called from XQuery in embedded eXist.
 */
public class DocumentFunctionsTest {

	@Test
	public void getFragmentBetweenReadsTheTextBetweenMilestones() throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get(System.getProperty("exist.home"),
				"webapp/WEB-INF/data/fs-doc-cache/db/mpdl/documents/sample.xml")), "UTF-8");
		EmbeddedExist.query("xmldb:create-collection('/db', 'mpdl'), xmldb:create-collection('/db/mpdl', 'documents'), "
				+ "xmldb:store('/db/mpdl/documents', 'sample.xml', '" + xml.replace("'", "''") + "')");
		String call = "doc:getFragmentBetween('/db/mpdl/documents/sample.xml', 'pb', ";
		assertEquals("<echo>\n<text type=\"free\">\n<p>\n<pb n=\"1\"/>Omnis mensura </p>\n</text>\n</echo>\n",
				EmbeddedExist.query(call + "1, 2)"));
		// up to the end of the document: the pieces before the last milestone stay
		assertEquals("<echo>\n<text type=\"free\">\n<p>\n<pb n=\"2\"/>ex partibus constat, <pb n=\"3\"/>quae numerantur.</p>\n</text>\n</echo>\n",
				EmbeddedExist.query(call + "2, 4)"));
		// A start milestone after the end milestone yields nothing, which the helper renders as an
		// empty string.
		assertEquals("", EmbeddedExist.query(call + "2, 1)"));
		// a document path with an apostrophe is a value of the query, not a part of its text
		Path file = Paths.get(System.getProperty("exist.home"), "webapp/WEB-INF/data/fs-doc-cache/db/d'Alembert.xml");
		// A copy is written into the doc cache folder under exist.home before the store, and
		// deleted in finally so it does not outlive the test.
		Files.write(file, "<p><pb/>a<pb/>b</p>".getBytes("UTF-8"));
		try {
			EmbeddedExist.query("xmldb:store('/db', 'd''Alembert.xml', <p><pb/>a<pb/>b</p>)");
			assertEquals("<p>\n<pb/>a</p>\n", EmbeddedExist.query("doc:getFragmentBetween('/db/d''Alembert.xml', 'pb', 1, 2)"));
		} finally {
			Files.delete(file);
		}
	}

	@Test
	public void checkUriIsTrueOnlyWhenTheUriAnswers() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only the path /x answers 200 and every other path answers 404; -1 means no response
			// body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/x") ? 200 : 404, -1);
			exchange.close();
		});
		server.start();
		int closedPort;
		// Binding and then closing a socket leaves a port with no listener, so the third call
		// meets a refused connection.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		try {
			assertEquals("true", EmbeddedExist.query("mpdldoc:check-uri('http://127.0.0.1:" + server.getAddress().getPort() + "/x', 2000)"));
			assertEquals("false", EmbeddedExist.query("mpdldoc:check-uri('http://127.0.0.1:" + server.getAddress().getPort() + "/none', 2000)"));
			assertEquals("false", EmbeddedExist.query("mpdldoc:check-uri('http://127.0.0.1:" + closedPort + "/x', 2000)"));
		} finally {
			server.stop(0);
		}
	}
}

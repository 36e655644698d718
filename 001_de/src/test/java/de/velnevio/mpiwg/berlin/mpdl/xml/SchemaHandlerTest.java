/*
 * Tests SchemaHandler's validation, metadata extraction and page-break listing against sample
 * echo, archimedes and tei documents. Schema URLs are resolved through the eXist host and port in
 * MpdlConstants. The class setup therefore serves the web application folder over HTTP on a free
 * port and points those constants at it; teardown restores the saved values. Failing cases are
 * written to temporary files and judged by the message of the ApplicationException they raise.
 */
package de.velnevio.mpiwg.berlin.mpdl.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.velnevio.mpiwg.berlin.mpdl.escidoc.MetadataRecord;
import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.schedule.MpdlDocOperation;
import de.velnevio.mpiwg.berlin.mpdl.util.XmlUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

public class SchemaHandlerTest {

	private static final String DOCUMENTS = MpdlConstants.MPDL_EXIST_DATA_DIR + "/documents";
	private static final String ECHO = DOCUMENTS + "/echo/la/Sample_echo_1600.xml";
	private static final String ARCHIMEDES = DOCUMENTS + "/archimedes/la/Sample_archimedes_1600.xml";
	private static final String TEI = DOCUMENTS + "/tei/en/Sample_tei_1789.xml";
	private static HttpServer server;
	/**
	 * These are captured when the class loads, before serveWebApp overwrites the shared constants,
	 * so stopWebApp can put the original values back.
	 */
	private static String existHostName = MpdlConstants.MPDL_EXIST_HOST_NAME;
	private static int existPort = MpdlConstants.MPDL_EXIST_PORT;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SchemaHandler schemaHandler = new SchemaHandler();

	/**
	 * Serves the web application folder at /mpdl on a free port, as the web application does, so
	 * that the schema URLs answer.
	 */
	@BeforeClass
	public static void serveWebApp() throws Exception {
		File webApp = new File(MpdlConstants.EXIST_HOME, "webapp");
		// Port 0 lets the system choose a free port, and binding to the loopback address keeps the
		// server local.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mpdl/", (HttpExchange exchange) -> {
			// Maps /mpdl/x to the file x inside the webapp folder; a path that is not a file
			// answers 404.
			File file = new File(webApp, exchange.getRequestURI().getPath().substring("/mpdl/".length()));
			byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// A length of -1 means no body follows, as in the empty 404 reply. An existing but
			// empty file is also sent this way, with status 200.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		MpdlConstants.MPDL_EXIST_HOST_NAME = "127.0.0.1";
		MpdlConstants.MPDL_EXIST_PORT = server.getAddress().getPort();
	}

	@AfterClass
	public static void stopWebApp() {
		server.stop(0);
		MpdlConstants.MPDL_EXIST_HOST_NAME = existHostName;
		MpdlConstants.MPDL_EXIST_PORT = existPort;
	}

	private String write(String xml) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), xml.getBytes("utf-8"));
		return file.getPath();
	}

	/**
	 * Returns the exception message when validation fails, and fails the test when it succeeds.
	 * The return after fail is never reached, because fail throws.
	 */
	private String validateFailure(String fileName, String docBase) {
		try {
			// The operation always names Test_1600.xml with language la under the given document
			// base, whatever file is actually validated.
			schemaHandler.validate(fileName, new MpdlDocOperation("create", null, null, docBase, "la", "Test_1600.xml"));
		} catch (ApplicationException e) {
			return e.getMessage();
		}
		fail("validated: " + fileName);
		return null;
	}

	@Test
	public void validateAcceptsGoodEchoDocument() throws Exception {
		MpdlDocOperation docOperation = new MpdlDocOperation("create", null, null, "echo", "la", "Sample_echo_1600.xml");
		// Validation also fills the operation's metadata record, which is read back from
		// docOperation afterwards.
		assertNotNull(schemaHandler.validate(ECHO, docOperation));
		assertEquals("De exemplis libellus", docOperation.getMdRecord().getTitle());
	}

	@Test
	public void validateRefusesWrongBaseSchemaErrorMissingTitleAndUnknownBase() throws Exception {
		// Four refusals are checked. An echo file declared as archimedes is refused. An echo
		// document whose metadata holds only a title fails the schema, with a line number. An
		// archimedes document without a title is refused. So is a base name whose case does not
		// match.
		assertTrue(validateFailure(ECHO, "archimedes").contains("is an \"echo\" file"));
		String noCreator = "<echo xmlns='http://www.mpiwg-berlin.velnevio.de/ns/echo/1.0/' xmlns:dcterms='http://purl.org/dc/terms'>"
			+ "<metadata><dcterms:title>T</dcterms:title></metadata><text/></echo>";
		assertTrue(validateFailure(write(noCreator), "echo").contains("Your source file is not valid: Line: 1"));
		String noTitle = "<archimedes><info><author>A</author><cvs_file>x.xml</cvs_file></info><text/></archimedes>";
		assertEquals("Your document file does not contain the metadata field: title", validateFailure(write(noTitle), "archimedes"));
		assertTrue(validateFailure(ARCHIMEDES, "Archimedes").contains("is not \"echo\", \"archimedes\" or \"tei\""));
	}

	@Test
	public void getMetadataRecordOfEachBase() throws Exception {
		XmlUtil xmlUtil = XmlUtil.getInstance();
		MetadataRecord echo = schemaHandler.getMetadataRecord(xmlUtil.doc(new File(ECHO)), new MpdlDocOperation("create", null, null, "echo", "la", "Sample_echo_1600.xml"));
		// The identifier is the upper-case base, a colon and the file name. The eXist identifier
		// is /base/language/file.
		assertEquals("ECHO:Sample_echo_1600.xml", echo.getIdentifier());
		assertEquals("/echo/la/Sample_echo_1600.xml", echo.getEXistIdentifier());
		assertEquals("Exemplarius, Marcus", echo.getCreator());
		assertEquals("/permanent/library/Sample_echo_1600", echo.getEchoDir());
		assertEquals(xmlUtil.toDate("1600-01-01T00:00:00.000Z"), echo.getDate());
		MetadataRecord archimedes = schemaHandler.getMetadataRecord(xmlUtil.doc(new File(ARCHIMEDES)), new MpdlDocOperation("create", null, null, "archimedes", "la", "Sample_archimedes_1600.xml"));
		assertEquals("ARCHIMEDES:Sample_archimedes_1600.xml", archimedes.getIdentifier());
		assertEquals("De machinis exemplum", archimedes.getTitle());
		assertEquals(xmlUtil.toDate("1600-01-01T00:00:00.000Z"), archimedes.getDate());
		assertEquals("open access", archimedes.getRights());
		MetadataRecord tei = schemaHandler.getMetadataRecord(xmlUtil.doc(new File(TEI)), new MpdlDocOperation("create", null, null, "tei", "en", "Sample_tei_1789.xml"));
		assertEquals("TEI:Sample_tei_1789.xml", tei.getIdentifier());
		assertEquals("Example, Mary", tei.getCreator());
		assertEquals("en", tei.getLanguage());
		assertEquals("free", tei.getAccessRights());
		assertEquals("fulltext", tei.getMediaType());
	}

	@Test
	public void getPBFileNamesOfEchoAndArchimedes() throws Exception {
		XmlUtil xmlUtil = XmlUtil.getInstance();
		Node echo = xmlUtil.doc(new File(ECHO));
		// Page-break names come back in this order, with the zero padding kept for echo and plain
		// numbers for archimedes.
		assertEquals(Arrays.asList("0001", "0002"), schemaHandler.getPBFileNames(echo, "echo"));
		Node archimedes = xmlUtil.doc(new File(ARCHIMEDES));
		assertEquals(Arrays.asList("1", "2", "3"), schemaHandler.getPBFileNames(archimedes, "archimedes"));
	}

}

/*
 * Tests ESciDocRestSession against a local ESciDocServer whose port is written into MpdlConstants
 * before any test. The tests cover login, a full create, read and delete cycle of a container with
 * one item and its uploaded file, parsing of the metadata date, the query string sent for
 * validation, and the export of an EXistObject with XML special characters. The default time zone
 * and the eSciDoc port are global, so the tests that change them restore them in finally blocks.
 */
package de.velnevio.mpiwg.berlin.mpdl.escidoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.stubs.escidoc.ESciDocServer;
import de.velnevio.mpiwg.berlin.mpdl.util.XmlUtil;

/**
 * ESciDocRestSession against the eSciDoc stand-in on a free port.
 */
public class ESciDocRestSessionTest {
	/**
	 * Shared by all tests; MPDL_ESCIDOC_PORT points to it except during the validation test.
	 */
	private static ESciDocServer server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		server = new ESciDocServer(0);
		server.start();
		MpdlConstants.MPDL_ESCIDOC_PORT = server.getPort();
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop();
	}

	@Test
	public void loginGivesAHandleOnlyForTheRightPassword() throws Exception {
		// A successful login returns a cookie handle, which must not be the string "-10"; a wrong
		// password gives null.
		String cookieId = ESciDocRestSession.login("testuser", "testpw");
		assertNotNull(cookieId);
		assertFalse(cookieId.equals("-10"));
		assertNull(ESciDocRestSession.login("testuser", "wrong"));
	}

	@Test
	public void containerWithItemIsCreatedReadBackAndDeleted() throws Exception {
		// The old default zone is kept so it can be restored in finally, because
		// TimeZone.setDefault changes it for the whole JVM.
		TimeZone timeZone = TimeZone.getDefault();
		// dc:date is written with Date.toString, here with the zone name CET
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			ESciDocRestSession session = ESciDocRestSession.getInstance(ESciDocRestSession.login("admin", "admin"));
			MetadataRecord containerRecord = new MetadataRecord();
			containerRecord.setEXistIdentifier("/echo/la/Test_1600.xml");
			// The returned id must be found both in the container's own XML and by the eXist
			// identifier set on its record.
			String containerId = session.createContainer(null, containerRecord);
			assertEquals(containerId, session.getFirstContainerId(session.getContainer(containerId)));
			assertEquals(containerId, session.getContainerIdByEXistId("/echo/la/Test_1600.xml"));

			File file = File.createTempFile("escidoc", ".xml");
			Files.write(file.toPath(), "<echo><s>Text</s></echo>".getBytes("utf-8"));
			// The file goes to the stage area first, and the URL returned is what the component
			// then points to.
			String stageUrl = session.uploadFileToESciDocStageArea(file.getPath());
			ArrayList<Component> components = new ArrayList<Component>();
			components.add(new Component("valid", "public", "fulltext XML - ECHO", "text/xml", stageUrl, "internal-managed"));
			// A fixed Date, which must survive being written into the md-record and read back
			// unchanged.
			Date date = new Date(1000L * 1000000000L);
			MetadataRecord itemRecord = new MetadataRecord("id1", "la", "Archimedes", "De iis", null, null, "text", "free", date);
			Item item = session.createItemInContainer(containerId, "mpiwg:1", itemRecord, components);

			String itemXml = session.getItem(item.getId());
			assertEquals(item.getId(), session.getFirstItemId(itemXml));
			// A newly created item is at its first version, so the latest version id is the item
			// id followed by ":1".
			assertEquals(item.getId() + ":1", session.getLatestVersionId(itemXml));
			MetadataRecord readRecord = session.getFirstMdRecord(itemXml);
			assertEquals("De iis", readRecord.getTitle());
			assertEquals(date, readRecord.getDate());
			File content = File.createTempFile("content", ".xml");
			session.saveComponentContentToLocalFile(session.getFirstComponentId(itemXml), content.getPath());
			// The downloaded component content must match the uploaded file byte for byte.
			assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(content.toPath()));
			assertTrue(session.getMembersByContainerIdAndFilter(containerId, null).contains(item.getId()));

			String echoId = MpdlConstants.MPDL_ESCIDOC_ECHO_CONTAINER_ID;
			// addMembers needs the container's current last-modification date. The member passed
			// is the new container id with every non-digit removed, so an id such as "escidoc:42"
			// becomes "42".
			Date added = session.addMembers(echoId, session.getContainerLastModificationDate(echoId), new ArrayList<String>(Arrays.asList(containerId.replaceAll("\\D", ""))));
			// The date returned by addMembers must be the container's new last-modification date.
			assertEquals(added, session.getContainerLastModificationDate(echoId));
			assertTrue(session.getContainerIds(session.getContainer(echoId)).contains(containerId));

			session.deleteItem(item.getId());
			// After deletion, getItem's answer holds no item id, so getFirstItemId returns null.
			assertNull(session.getFirstItemId(session.getItem(item.getId())));
			assertFalse(session.getMembersByContainerIdAndFilter(containerId, null).contains(item.getId()));
			file.delete();
			content.delete();
		} finally {
			TimeZone.setDefault(timeZone);
		}
	}

	@Test
	public void mdRecordDateMayBeAnXsDateOrMissing() throws Exception {
		// A session from getInstance(null) has no login and is used here only to parse XML that
		// the test builds itself.
		ESciDocRestSession session = ESciDocRestSession.getInstance(null);
		String item = "<escidocItem:item xmlns:escidocItem=\"http://www.escidoc.de/schemas/item/0.9\" xmlns:escidocMetadataRecords=\"http://www.escidoc.de/schemas/metadatarecords/0.5\">"
				+ "<escidocMetadataRecords:md-records><escidocMetadataRecords:md-record name=\"escidoc\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
				+ "<dc:title>De iis</dc:title>%s</metadata></escidocMetadataRecords:md-record></escidocMetadataRecords:md-records></escidocItem:item>";
		// %s is filled with nothing or with a dc:date. A missing date reads back as null, and a
		// dateTime value is parsed the same way as XmlUtil.toDate parses it.
		assertNull(session.getFirstMdRecord(String.format(item, "")).getDate());
		assertEquals(XmlUtil.getInstance().toDate("1565-01-01T00:00:00.000Z"),
				session.getFirstMdRecord(String.format(item, "<dc:date>1565-01-01T00:00:00.000Z</dc:date>")).getDate());
	}

	@Test
	public void validationSendsItsOptionsAndAnswersTheResult() throws Exception {
		// the validation service answers the query string it was sent
		HttpServer validation = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler reads the whole request body before answering and echoes the raw query
		// string; String.valueOf turns a missing query into "null".
		validation.createContext("/validation/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] answer = String.valueOf(exchange.getRequestURI().getQuery()).getBytes("utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		validation.start();
		int port = MpdlConstants.MPDL_ESCIDOC_PORT;
		// The session is taken after the port switch, so it talks to this server. The old port is
		// restored in finally so that later tests reach ESciDocServer again.
		MpdlConstants.MPDL_ESCIDOC_PORT = validation.getAddress().getPort();
		try {
			ESciDocRestSession session = ESciDocRestSession.getInstance(null);
			// An empty MetadataRecord gives empty validation-point and validation-schema
			// parameters.
			assertEquals("validation-point=&validation-schema=", session.validate("mpiwg:1", new MetadataRecord(), "http://127.0.0.1/a.xml"));
		} finally {
			MpdlConstants.MPDL_ESCIDOC_PORT = port;
			validation.stop(0);
		}
	}

	@Test
	public void exportedEXistObjectKeepsAmpersandAndLessThan() throws Exception {
		File file = File.createTempFile("exist", ".xml");
		// A file name containing & and < must be escaped on export and come back unchanged through
		// the XPath read.
		new EXistObject("/db/mpdl/documents", "Tom & Jerry <1>.xml", null).exportToXmlFile(file);
		assertEquals("Tom & Jerry <1>.xml", XmlUtil.getInstance().evaluateToString(XmlUtil.getInstance().doc(file), "/eXist/fileName", null));
		file.delete();
	}
}

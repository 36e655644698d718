/*
 * Tests the mpdldoc eSciDoc login and lookup functions through embedded eXist against a local
 * ESciDocServer on a free port. The class setup puts that port into MPDL_ESCIDOC_PORT before any
 * query runs, so the functions talk to this server. The second test creates a container directly
 * through ESciDocRestSession, then finds it by document base and by eXist identifier.
 */
package org.pelvilin.xquery.modules.mpdldoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pelvilin.xquery.modules.EmbeddedExist;

import de.velnevio.mpiwg.berlin.mpdl.escidoc.Container;
import de.velnevio.mpiwg.berlin.mpdl.escidoc.ESciDocRestSession;
import de.velnevio.mpiwg.berlin.mpdl.escidoc.MetadataRecord;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.stubs.escidoc.ESciDocServer;

/**
 * The mpdldoc eSciDoc functions through eXist, against the eSciDoc stand-in on a free port.
 */
public class ESciDocFunctionsTest {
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
	public void loginGivesACookieIdOrEmpty() throws Exception {
		String cookieId = EmbeddedExist.query("mpdldoc:escidoc-login('admin', 'admin')");
		// the stand-in answers only a valid cookie id
		assertNotNull(ESciDocRestSession.getInstance(cookieId).getUserId("admin"));
		// Wrong credentials give the empty string rather than an error.
		assertEquals("", EmbeddedExist.query("mpdldoc:escidoc-login('admin', 'wrong')"));
	}

	@Test
	public void documentContainersAreFoundByDocBaseAndExistId() throws Exception {
		String cookieId = ESciDocRestSession.login("admin", "admin");
		MetadataRecord mdRecord = new MetadataRecord();
		mdRecord.setTitle("Test document-id: /archimedes/la/Test_1600.xml");
		mdRecord.setEXistIdentifier("/archimedes/la/Test_1600.xml");
		// The new container goes under the archimedes container id and carries the eXist
		// identifier that both lookups below are given.
		Container container = ESciDocRestSession.getInstance(cookieId).createContainerInContainer(null, mdRecord, MpdlConstants.MPDL_ESCIDOC_ARCHIMEDES_CONTAINER_ID);
		assertEquals("<documents><doc><container-id>" + container.getId() + "</container-id><exist-id>/archimedes/la/Test_1600.xml</exist-id></doc></documents>",
				EmbeddedExist.query("mpdldoc:escidoc-get-docs('archimedes', '" + cookieId + "')"));
		assertEquals(container.getId(), EmbeddedExist.query("mpdldoc:escidoc-get-containerid('/archimedes/la/Test_1600.xml', '" + cookieId + "')"));
		// An eXist identifier with no container gives the empty string.
		assertEquals("", EmbeddedExist.query("mpdldoc:escidoc-get-containerid('/archimedes/la/None.xml', '" + cookieId + "')"));
	}
}

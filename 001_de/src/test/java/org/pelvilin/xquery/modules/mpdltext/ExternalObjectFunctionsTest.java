/*
 * Exercises mpdltext:externalObject and mpdltext:insertExternalElements through embedded eXist,
 * passing objects as XML element literals inside the query text. The class setup calls
 * ExternalObjectsHandlerTest.handler, so objects are kept in the environment that helper sets up.
 * The first test runs create, read, update and delete on one element object. It reads back with a
 * page object that names only the document and the page.
 */
package org.pelvilin.xquery.modules.mpdltext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.velnevio.mpiwg.berlin.mpdl.externalObjects.app.ExternalObjectsHandlerTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.pelvilin.xquery.modules.EmbeddedExist;

public class ExternalObjectFunctionsTest {

	private static final String MPDLTEXT = "import module namespace mpdltext=\"http://exist-db.org/xquery/mpdltext\"; ";
	private static final String PAGE = "<object type=\"element\" documentId=\"/echo/la/Sample_echo_1600.xml\" xpointer=\"#xpointer(id('page1'))\"/>";

	/**
	 * Builds an element object owned by userA that points at the first sentence on page1 of the
	 * echo sample; only the note text varies between calls.
	 */
	private static String element(String note) {
		return "<object type=\"element\" uid=\"userA\" documentId=\"/echo/la/Sample_echo_1600.xml\" xpointer=\"#xpointer(id('page1')/echo[1]/text[1]/p[1]/s[1])\"><content><note>" + note + "</note></content></object>";
	}

	@BeforeClass
	public static void useTemporaryEnvironment() throws Exception {
		ExternalObjectsHandlerTest.handler();
	}

	@Test
	public void externalObjectCreatesReadsUpdatesAndDeletes() throws Exception {
		String created = EmbeddedExist.query(MPDLTEXT + "mpdltext:externalObject('create', " + element("first") + ")");
		// Create returns the stored object with a modification date added, whose value starts with
		// a four-digit year.
		assertTrue(created, created.matches("<object .*modificationDate=\"\\d{4}-.*>first</note></content></object>"));
		assertTrue(EmbeddedExist.query(MPDLTEXT + "mpdltext:externalObject('read', " + PAGE + ")").contains(">first</note>"));
		EmbeddedExist.query(MPDLTEXT + "mpdltext:externalObject('update', " + element("second") + ")");
		String read = EmbeddedExist.query(MPDLTEXT + "mpdltext:externalObject('read', " + PAGE + ")/content/note/string()");
		assertEquals("second", read);
		EmbeddedExist.query(MPDLTEXT + "mpdltext:externalObject('delete', " + element("") + ")");
		assertEquals("", EmbeddedExist.query(MPDLTEXT + "mpdltext:externalObject('read', " + PAGE + ")"));
	}

	@Test
	public void insertExternalElementsPutsEachContentIntoItsNode() throws Exception {
		String fragment = "'<p><s xmlNodeId=\"/p[1]/s[1]\">Prima</s><s xmlNodeId=\"/p[1]/s[2]\">Secunda</s></p>'";
		// The objects are given in reverse order, and each note still lands in the s whose
		// xmlNodeId matches the path in its xpointer, not in sequence order.
		String elements = "(<object type=\"element\" uid=\"userA\" documentId=\"/a.xml\" xpointer=\"#xpointer(id('page1')/p[1]/s[2])\"><content><note>n2</note></content></object>,"
			+ " <object type=\"element\" uid=\"userA\" documentId=\"/a.xml\" xpointer=\"#xpointer(id('page1')/p[1]/s[1])\"><content><note>n1</note></content></object>)";
		String result = EmbeddedExist.query(MPDLTEXT + "mpdltext:insertExternalElements(" + fragment + ", " + elements + ")");
		assertEquals("<p><s xmlNodeId=\"/p[1]/s[1]\"><note>n1</note>Prima</s><s xmlNodeId=\"/p[1]/s[2]\"><note>n2</note>Secunda</s></p>", result);
	}

}

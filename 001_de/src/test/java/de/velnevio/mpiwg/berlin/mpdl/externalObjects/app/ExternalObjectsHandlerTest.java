/*
 * Tests ExternalObjectsHandler on a Berkeley DB environment in a temporary folder. The tests cover
 * create, read, update and delete of elements and queries, round trips of their XML strings, and
 * parsing by object type. Another test checks that operations failing on a stored value that does
 * not parse leave no active transaction and no extra lock behind. All tests share one handler from
 * the static handler() method, so each test deletes what it stores and the counts read by later
 * tests stay right.
 */
package de.velnevio.mpiwg.berlin.mpdl.externalObjects.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sleepycat.je.DatabaseEntry;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.externalObjects.db.DbEnvExternalObjects;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.junit.Test;

public class ExternalObjectsHandlerTest {

	/**
	 * Created lazily, once per JVM, by handler().
	 */
	private static ExternalObjectsHandler handler;

	/**
	 * The handler on a temporary environment, for these tests and the eXist ones: the handler
	 * takes its folder from MpdlConstants once, when its class loads.
	 */
	public static synchronized ExternalObjectsHandler handler() throws Exception {
		// The synchronized method together with this null check gives every caller the same single
		// handler.
		if (handler == null) {
			String dataDir = MpdlConstants.MPDL_EXIST_DATA_DIR;
			Path tmp = Files.createTempDirectory("externalObjects");
			// The data folder is swapped only around getInstance and restored in finally, so other
			// code keeps the real folder even if getInstance throws.
			MpdlConstants.MPDL_EXIST_DATA_DIR = tmp.toString();
			try {
				handler = ExternalObjectsHandler.getInstance();
			} finally {
				MpdlConstants.MPDL_EXIST_DATA_DIR = dataDir;
			}
			// A shutdown hook deletes the temporary folder when the JVM exits. Reverse order
			// deletes files before the folders that hold them, and any failure is ignored.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					Files.walk(tmp).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				} catch (Exception e) {
				}
			}));
		}
		return handler;
	}

	/**
	 * Every element built here has the same user, document and page, so element(null, null) serves
	 * as the search key for all of them.
	 */
	private ExtElement element(String xpath, String content) {
		ExtElement element = new ExtElement();
		element.setUid("userA");
		element.setDocumentId("/archimedes/it/l223.xml");
		element.setPageNumber("17");
		element.setXpath(xpath);
		element.setContent(content);
		return element;
	}

	@Test
	public void createReadUpdateDeleteElement() throws Exception {
		ExternalObjectsHandler handler = handler();
		handler.createExternalElement(element("/p[1]/s[2]", "<note>first</note>"));
		// Reading with a null xpath and null content must find exactly the one element stored for
		// that user, document and page.
		ArrayList<ExtElement> read = handler.readExternalElements(element(null, null));
		assertEquals(1, read.size());
		assertEquals("/p[1]/s[2]", read.get(0).getXpath());
		assertTrue(read.get(0).getContent().contains(">first</note>"));
		assertNotNull(read.get(0).getModificationDate());
		// The stored content carries the modification date as an attribute equal to
		// getModificationDate.
		assertTrue(read.get(0).getContent(), read.get(0).getContent().contains("modificationDate=\"" + read.get(0).getModificationDate() + "\""));
		// The update is matched by the same xpath and replaces the content, so there is still only
		// one element afterwards.
		handler.updateExternalElement(element("/p[1]/s[2]", "<note>second</note>"));
		read = handler.readExternalElements(element(null, null));
		assertEquals(1, read.size());
		assertTrue(read.get(0).getContent().contains(">second</note>"));
		handler.deleteExternalElement(element("/p[1]/s[2]", null));
		assertEquals(0, handler.readExternalElements(element(null, null)).size());
	}

	@Test
	public void createReadUpdateDeleteQueryWithEmptyDocumentId() throws Exception {
		ExternalObjectsHandler handler = handler();
		ExtQuery query = new ExtQuery();
		query.setUid("userB");
		// An empty document id must still be accepted as part of the key.
		query.setDocumentId("");
		query.setQueryType("fulltext");
		query.setQueryName("seminario");
		query.setContent("<note>a query</note>");
		handler.createExternalObject(query);
		// With the modification date cleared, the update must throw an ApplicationException. The
		// object read back below carries its date and can be updated.
		query.setModificationDate(null);
		try {
			handler.updateExternalObject(query);
			fail("updated without a modification date");
		} catch (ApplicationException e) {
		}
		ArrayList<ExtObject> read = handler.readExternalObjects(query);
		assertEquals(1, read.size());
		ExtQuery stored = (ExtQuery) read.get(0);
		assertEquals("seminario", stored.getQueryName());
		stored.setQueryName("machina");
		handler.updateExternalObject(stored);
		read = handler.readExternalObjects(query);
		assertEquals(1, read.size());
		assertEquals("machina", ((ExtQuery) read.get(0)).getQueryName());
		// Deleting with the object as it was read back, including its date, removes it.
		handler.deleteExternalObject(stored);
		assertEquals(0, handler.readExternalObjects(query).size());
	}

	@Test
	public void writtenElementsParseBack() throws Exception {
		// Escaped attributes are decoded on parse (uid becomes a&b) and escaped again on write,
		// and a missing pageNumber stays null.
		ExtElement noPage = ExtElement.parseXmlStr("<object type=\"element\" uid=\"a&amp;b\" documentId=\"/a.xml\"><content><note/></content></object>");
		ExtElement extBack = ExtElement.parseXmlStr(noPage.getXmlString());
		assertEquals("a&b", extBack.getUid());
		assertNull(extBack.getPageNumber());
		assertTrue(extBack.getContent(), extBack.getContent().contains("uid=\"a&amp;b\""));
		// The ExternalElement format round-trips &amp; and &quot; in the same way.
		ExternalElement element = ExternalElement.parseXmlStr("<element uid=\"userA\" documentId=\"/a&amp;b.xml\" pageNumber=\"1\" xmlNodeId=\"/p[@n=&quot;1&quot;]\"><content><note/></content></element>");
		ExternalElement back = ExternalElement.parseXmlStr(element.getXmlString());
		assertEquals("/a&b.xml", back.getDocumentId());
		assertEquals("/p[@n=\"1\"]", back.getXmlNodeId());
		assertTrue(back.getContent(), back.getContent().contains("uid=\"userA\""));
		// getInstance is called on a fresh ExtObject and returns the subclass named by the type
		// attribute.
		ExtObject query = new ExtObject().getInstance("<object type=\"query\" uid=\"userA\" queryType=\"fulltext\" queryName=\"a &amp; b\"/>");
		assertEquals("a & b", ((ExtQuery) new ExtObject().getInstance(query.getXmlString())).getQueryName());
	}

	/**
	 * Like Runnable, but allowed to throw ApplicationException, so that several handler calls can
	 * be listed and run in one loop.
	 */
	private interface Operation {
		void run() throws ApplicationException;
	}

	@Test
	public void unreadableStoredValueReleasesCursorAndTransaction() throws Exception {
		ExternalObjectsHandler handler = handler();
		// Reflection reaches the handler's private environment so that raw values can be written
		// directly into both databases.
		Field field = ExternalObjectsHandler.class.getDeclaredField("dbEnvExternalObjects");
		field.setAccessible(true);
		DbEnvExternalObjects dbEnv = (DbEnvExternalObjects) field.get(handler);
		// These keys are built to be found for the element on page 18 and for the query of userC
		// that the operations below use.
		DatabaseEntry elementKey = new DatabaseEntry("/archimedes/it/l223.xml###18".getBytes("utf-8"));
		DatabaseEntry objectKey = new DatabaseEntry("query###userC###-1".getBytes("utf-8"));
		// a stored value that does not parse
		DatabaseEntry unreadable = new DatabaseEntry("<object type=\"element\"><content><note/ uid=\"userC\"></content></object>".getBytes("utf-8"));
		dbEnv.getElementDB().put(null, elementKey, unreadable);
		dbEnv.getObjectDB().put(null, objectKey, unreadable);
		// The lock count is taken after the puts, so the final check catches only locks left
		// behind by the operations.
		int locks = dbEnv.getEnv().getLockStats(null).getNTotalLocks();
		ExtElement element = element("/p[1]", "<note>n</note>");
		element.setPageNumber("18");
		ExtQuery query = new ExtQuery();
		query.setUid("userC");
		query.setContent("<note>q</note>");
		// The query carries a modification date, so update gets as far as the stored value instead
		// of failing on a missing date.
		query.setModificationDate(new Date());
		Operation[] operations = { () -> handler.updateExternalElement(element), () -> handler.deleteExternalElement(element),
			() -> handler.readExternalElements(element), () -> handler.updateExternalObject(query), () -> handler.deleteExternalObject(query),
			() -> handler.readExternalObjects(query) };
		// Each operation must throw an ApplicationException when it meets the value that does not
		// parse.
		for (Operation operation : operations) {
			try {
				operation.run();
				fail("read an unreadable value");
			} catch (ApplicationException e) {
			}
		}
		// No transaction may remain active and the lock count must be back at its earlier value,
		// which shows that each failing operation released its cursor and transaction.
		assertEquals(0, dbEnv.getEnv().getTransactionStats(null).getNActive());
		assertEquals(locks, dbEnv.getEnv().getLockStats(null).getNTotalLocks());
		// The raw records are removed so that later tests on the shared handler do not meet them.
		dbEnv.getElementDB().delete(null, elementKey);
		dbEnv.getObjectDB().delete(null, objectKey);
	}

	@Test
	public void getInstanceGivesTheKindTheTypeNames() throws Exception {
		// The xpointer attribute is split: the page number comes from the id inside it, and the
		// xpath from the path that follows.
		ExtObject element = new ExtObject().getInstance("<object type=\"element\" uid=\"userA\" documentId=\"/a.xml\" xpointer=\"#xpointer(id('page3')/p[2])\"><content><note>n</note></content></object>");
		assertEquals("/p[2]", ((ExtElement) element).getXpath());
		assertEquals("3", ((ExtElement) element).getPageNumber());
		ExtObject query = new ExtObject().getInstance("<object type=\"query\" uid=\"userB\" queryType=\"fulltext\" queryName=\"seminario\"/>");
		assertEquals("seminario", ((ExtQuery) query).getQueryName());
		assertEquals("userB", query.getUid());
		try {
			// An unknown type must throw an ApplicationException rather than give back a plain
			// ExtObject.
			new ExtObject().getInstance("<object type=\"note\" uid=\"userA\"/>");
			fail("no known type");
		} catch (ApplicationException e) {
		}
	}

}

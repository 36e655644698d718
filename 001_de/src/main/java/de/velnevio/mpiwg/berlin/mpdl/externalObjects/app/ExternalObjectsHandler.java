/*
 * Stores and reads user annotations on documents in two Berkeley DB JE databases, reached through
 * a lazily created singleton. Elements tied to a page are keyed by documentId###pageNumber, and
 * other objects by type###uid###documentId. Creates write with a single put. Updates and deletes
 * open a transaction and a cursor, position on the key with getSearchKey, and step through the
 * records under that key with getNextDup, parsing each stored XML value to decide whether it
 * matches. Elements match on uid and xpath, objects on modification date, and reads collect every
 * record under the key. getInstance must run before any DB method, because init opens the
 * environment and the databases.
 */
package de.velnevio.mpiwg.berlin.mpdl.externalObjects.app;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.externalObjects.db.DbEnvExternalObjects;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.schedule.MpdlDocOperation;
import de.velnevio.mpiwg.berlin.mpdl.util.StringUtilEscapeChars;
import de.velnevio.mpiwg.berlin.mpdl.util.Util;
import de.velnevio.mpiwg.berlin.mpdl.xml.SchemaHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

/**
 * All instance methods share the single environment held in dbEnvExternalObjects; only getInstance
 * is synchronized.
 */
public class ExternalObjectsHandler {

	/**
	 * Set only by getInstance, after init has returned; main reads it directly once getInstance
	 * has been called.
	 */
	private static ExternalObjectsHandler instance;
	private static String MPDL_DATA_DIR = MpdlConstants.MPDL_EXIST_DATA_DIR;
	/**
	 * Computed once when the class loads; both databases live under this directory.
	 */
	private static String DB_DIR_EXTERNAL_OBJECTS = MPDL_DATA_DIR + "/dataBerkeleyDB/externalObjects";

	/**
	 * Opened in init and used by every read and write; end closes it.
	 */
	private DbEnvExternalObjects dbEnvExternalObjects;

	/**
	 * Start and end stamps used only by main to report elapsed time.
	 */
	private Date beginOfOperation;
	private Date endOfOperation;

	/**
	 * init runs before the handler is assigned, so no caller gets a handler whose databases are
	 * not open. If init throws, instance stays null and the next call tries again.
	 */
	public static synchronized ExternalObjectsHandler getInstance() throws ApplicationException {
		if (instance == null) {
			ExternalObjectsHandler handler = new ExternalObjectsHandler();
			handler.init();
			instance = handler;
		}
		return instance;
	}

	/**
	 * The public methods add nothing to the private DB methods they call; all validation happens
	 * in those.
	 */
	public void createExternalElement(ExtElement element) throws ApplicationException {
		createDBExternalElement(element);
	}

	public void updateExternalElement(ExtElement element) throws ApplicationException {
		updateDBExternalElement(element);
	}

	public void deleteExternalElement(ExtElement element) throws ApplicationException {
		deleteDBExternalElement(element);
	}

	/**
	 * Only documentId and pageNumber of the argument are used; its other fields are ignored.
	 */
	public ArrayList<ExtElement> readExternalElements(ExtElement element) throws ApplicationException{
		return readDBExternalElements(element);
	}

	public void createExternalObject(ExtObject object) throws ApplicationException {
		createDBExternalObject(object);
	}

	public void updateExternalObject(ExtObject object) throws ApplicationException {
		updateDBExternalObject(object);
	}

	public void deleteExternalObject(ExtObject object) throws ApplicationException {
		deleteDBExternalObject(object);
	}

	/**
	 * The argument acts as a template: its type, uid and documentId form the key, and its
	 * getInstance builds each result from the stored XML.
	 */
	public ArrayList<ExtObject> readExternalObjects(ExtObject object) throws ApplicationException{
		return readDBExternalObjects(object);
	}

	/**
	 * Writes with one put and no transaction object. The date is set first, so the stored XML is
	 * taken after it; test and the content check throw before anything is written.
	 */
	private void createDBExternalElement(ExtElement element) throws ApplicationException {
		try {
			Date now = new Date();
			element.setModificationDate(now);

			test(element);
			String content = element.getContent();
			String valueStr = element.getXmlString();
			if (content == null) {
				throw new ApplicationException("External object: no content element specified in: " + valueStr);
			}

			String docId = element.getDocumentId();
			String pageNumber = element.getPageNumber();
			// Example: documentId "/archimedes/it/l223.xml" and pageNumber "17" give the key
			// "/archimedes/it/l223.xml###17".
			String keyStr = docId + "###" + pageNumber;

			DatabaseEntry dbEntryKey = new DatabaseEntry(keyStr.getBytes("utf-8"));
			DatabaseEntry dbEntryValue = new DatabaseEntry(valueStr.getBytes("utf-8"));

			Database elementDB = dbEnvExternalObjects.getElementDB();
			// put stores the value under this key; whether an earlier record under the same key is
			// replaced or kept beside it depends on how the database was opened.
			elementDB.put(null, dbEntryKey, dbEntryValue);

		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		}

	}

	private void updateDBExternalElement(ExtElement element) throws ApplicationException{
		Date now = new Date();
		element.setModificationDate(now);

		test(element);
		String content = element.getContent();
		// Serialized after the new date is set, so the replacement value is taken from the updated
		// object.
		String elementXmlStr = element.getXmlString();
		if (content == null) {
			throw new ApplicationException("External object: no content element specified in: " + elementXmlStr);
		}

		String docId = element.getDocumentId();
		String pageNumber = element.getPageNumber();
		String uid = element.getUid();
		String xpath = element.getXpath();
		String hashKey = docId + "###" + pageNumber;

		boolean updated = false;

		Transaction t = null;
		Cursor cursor = null;
		try {
			Database elementDB = dbEnvExternalObjects.getElementDB();

			// The delete and the put below share one transaction, so an error between them is
			// rolled back by the abort in finally instead of leaving the record removed.
			t = dbEnvExternalObjects.getEnv().beginTransaction(null, null);

			cursor = elementDB.openCursor(t, null);

			byte[] bHashKey = hashKey.getBytes("utf-8");
			
			DatabaseEntry dbEntryKey = new DatabaseEntry(bHashKey);
			DatabaseEntry foundValue = new DatabaseEntry();
			// getSearchKey positions on the first record with exactly this key. Any other status,
			// such as NOTFOUND, skips the loop, and the method then commits without writing
			// anything.
			OperationStatus operationStatus = cursor.getSearchKey(dbEntryKey, foundValue, LockMode.DEFAULT);

			while ((operationStatus == OperationStatus.SUCCESS) && !updated) {
				byte[] foundValueBytes = foundValue.getData();
				String foundValueStr = new String(foundValueBytes, "utf-8");
				ExtElement elem = ExtElement.parseXmlStr(foundValueStr);

				String elemUid = elem.getUid();
				String elemXPath = elem.getXpath();

				// The key already fixes document and page, so uid and xpath pick the record. test
				// has checked that both are non-null, so equals is never called on null here.
				if (uid.equals(elemUid) && xpath.equals(elemXPath)) {
					// Delete, then put through the same cursor, swaps the stored record. Only the
					// first match is replaced, since the loop breaks right after.
					cursor.delete();

					byte[] elementXmlStrBytes = elementXmlStr.getBytes("utf-8");
					DatabaseEntry dbEntryValue = new DatabaseEntry(elementXmlStrBytes);
					cursor.put(dbEntryKey, dbEntryValue);
					updated = true;
					break;
				}

				// Moves to the next record under the same key and returns a status other than
				// SUCCESS once none remain.
				operationStatus = cursor.getNextDup(dbEntryKey, foundValue, LockMode.DEFAULT);
			}

			cursor.close();
			t.commit();

		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		} finally {
			// On an error the cursor is still open and the transaction neither committed nor
			// aborted; both calls do nothing after the close and commit above.
			if (cursor != null) {
				cursor.close();
			}
			if (t != null) {
				t.abort();
			}
		}

	}

	/**
	 * Unlike update, this loop does not stop at the first match: it deletes every record under the
	 * key whose uid and xpath match. Finding none is not an error. No modification date is set or
	 * checked.
	 */
	private void deleteDBExternalElement(ExtElement element) throws ApplicationException {
		test(element);

		String docId = element.getDocumentId();
		String pageNumber = element.getPageNumber();
		String uid = element.getUid();
		String xpath = element.getXpath();
		String hashKey = docId + "###" + pageNumber;

		Transaction t = null;
		Cursor cursor = null;
		try {
			Database elementDB = dbEnvExternalObjects.getElementDB();

			t = dbEnvExternalObjects.getEnv().beginTransaction(null, null);

			cursor = elementDB.openCursor(t, null);

			byte[] bHashKey = hashKey.getBytes("utf-8");
			
			DatabaseEntry dbEntryKey = new DatabaseEntry(bHashKey);
			DatabaseEntry foundValue = new DatabaseEntry();
			OperationStatus operationStatus = cursor.getSearchKey(dbEntryKey, foundValue, LockMode.DEFAULT);

			while (operationStatus == OperationStatus.SUCCESS) {
				byte[] foundValueBytes = foundValue.getData();
				String foundValueStr = new String(foundValueBytes, "utf-8");
				ExtElement elem = ExtElement.parseXmlStr(foundValueStr);

				String elemUid = elem.getUid();
				String elemXPath = elem.getXpath();

				if (uid.equals(elemUid) && xpath.equals(elemXPath)) {
					cursor.delete();
				}

				operationStatus = cursor.getNextDup(dbEntryKey, foundValue, LockMode.DEFAULT);
			}

			cursor.close();
			t.commit();

		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		} finally {
			// On an error the cursor is still open and the transaction neither committed nor
			// aborted; both calls do nothing after the close and commit above.
			if (cursor != null) {
				cursor.close();
			}
			if (t != null) {
				t.abort();
			}
		}
		
	}

	/**
	 * Runs no validation and uses no transaction. A null documentId or pageNumber becomes the text
	 * null inside the key, as in "null###17". An absent key gives an empty list, never null.
	 */
	private ArrayList<ExtElement> readDBExternalElements(ExtElement element) throws ApplicationException {
		ArrayList<ExtElement> retElements = new ArrayList<ExtElement>();

		String documentId = element.getDocumentId();
		String pageNumber = element.getPageNumber();

		String hashKey = documentId + "###" + pageNumber;

		Cursor cursor = null;
		try {
			Database elementDB = dbEnvExternalObjects.getElementDB();
			// The null transaction means the cursor reads outside any transaction.
			cursor = elementDB.openCursor(null, null);

			byte[] bHashKey = hashKey.getBytes("utf-8");

			DatabaseEntry dbEntryKey = new DatabaseEntry(bHashKey);
			DatabaseEntry foundValue = new DatabaseEntry();
			OperationStatus operationStatus = cursor.getSearchKey(dbEntryKey, foundValue, LockMode.DEFAULT);

			while (operationStatus == OperationStatus.SUCCESS) {
				byte[] foundValueBytes = foundValue.getData();
				String foundValueStr = new String(foundValueBytes, "utf-8");
				ExtElement e = ExtElement.parseXmlStr(foundValueStr);
				retElements.add(e);
				operationStatus = cursor.getNextDup(dbEntryKey, foundValue, LockMode.DEFAULT);
			}

			cursor.close();

		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		} finally {
			// On an error the cursor is still open; closing it again does nothing.
			if (cursor != null) {
				cursor.close();
			}
		}

		return retElements;

	}

	/**
	 * Called by create, update and delete of elements before any key is built, so the key parts
	 * and the uid and xpath used for matching are never null there. Empty strings pass.
	 */
	private void test(ExtElement element) throws ApplicationException {
		String uid = element.getUid();
		String docId = element.getDocumentId();
		String xpath = element.getXpath();
		String pageNumber = element.getPageNumber();

		String xmlStr = element.getXmlString();

		if (uid == null) {
			throw new ApplicationException("External object: no attribute \"uid\" specified in: " + xmlStr);
		}
		if (docId == null) {
			throw new ApplicationException("External object: no attribute \"documentId\" specified in: " + xmlStr);
		}
		if (xpath == null) {
			throw new ApplicationException("External object: no xpath in attribute \"xpointer\" specified in: " + xmlStr);
		}
		if (pageNumber == null) {
			throw new ApplicationException("External object: no attribute \"pageNumber\" specified in: " + xmlStr);
		}

	}

	/**
	 * Unlike the element create, this makes no content check; test requires only a uid.
	 */
	private void createDBExternalObject(ExtObject extObject) throws ApplicationException {
		try {
			test(extObject);
			
			Date now = new Date();
			extObject.setModificationDate(now);

			String type = extObject.getType();
			String uid = extObject.getUid();
			String docId = extObject.getDocumentId();
			// Null and empty documentId both map to "-1", and every object method applies the same
			// mapping so their keys agree. Example: type "x", uid "userA" and documentId "" give
			// "x###userA###-1". A null type becomes the text null in the key.
			if (docId == null || docId.isEmpty()) {
				docId = "-1";
			}

			String keyStr = type + "###" + uid + "###" + docId;

			String valueStr = extObject.getXmlString();

			DatabaseEntry dbEntryKey = new DatabaseEntry(keyStr.getBytes("utf-8"));
			DatabaseEntry dbEntryValue = new DatabaseEntry(valueStr.getBytes("utf-8"));

			Database objectDB = dbEnvExternalObjects.getObjectDB();
			objectDB.put(null, dbEntryKey, dbEntryValue);

		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		}
		
	}

	/**
	 * The caller's modification date identifies which stored record to replace, so it is required
	 * and is read before being overwritten.
	 */
	private void updateDBExternalObject(ExtObject object) throws ApplicationException {
		test(object);
		String content = object.getContent();
		if (content == null) {
			throw new ApplicationException("External object: no content element specified in: " + object.getXmlString());
		}

		Date modificationDate = object.getModificationDate();
		if (modificationDate == null) {
			throw new ApplicationException("External object: no attribute \"modificationDate\" specified in: " + object.getXmlString());
		}

		// The old date is already held in modificationDate, so it can now be replaced by the
		// current time; the new XML value is taken after that.
		Date now = new Date();
		object.setModificationDate(now);
		String elementXmlStr = object.getXmlString();

		String type = object.getType();
		String uid = object.getUid();
		String docId = object.getDocumentId();
		if (docId == null || docId.isEmpty()) {
			docId = "-1";
		}

		String hashKey = type + "###" + uid + "###" + docId;

		boolean updated = false;

		Transaction t = null;
		Cursor cursor = null;
		try {
			Database objectDB = dbEnvExternalObjects.getObjectDB();

			t = dbEnvExternalObjects.getEnv().beginTransaction(null, null);

			cursor = objectDB.openCursor(t, null);

			byte[] bHashKey = hashKey.getBytes("utf-8");
			
			DatabaseEntry dbEntryKey = new DatabaseEntry(bHashKey);
			DatabaseEntry foundValue = new DatabaseEntry();
			OperationStatus operationStatus = cursor.getSearchKey(dbEntryKey, foundValue, LockMode.DEFAULT);

			while ((operationStatus == OperationStatus.SUCCESS) && !updated) {
				byte[] foundValueBytes = foundValue.getData();
				String foundValueStr = new String(foundValueBytes, "utf-8");
				// getInstance is called on the argument, so the argument's runtime type decides
				// how each stored value is parsed.
				ExtObject obj = object.getInstance(foundValueStr);

				Date objModificationDate = obj.getModificationDate();

				// Exact Date equality, to the millisecond, picks the record. If no stored date
				// matches, the transaction commits with no change.
				if (modificationDate.equals(objModificationDate)) {
					cursor.delete();
					byte[] elementXmlStrBytes = elementXmlStr.getBytes("utf-8");
					DatabaseEntry dbEntryValue = new DatabaseEntry(elementXmlStrBytes);
					cursor.put(dbEntryKey, dbEntryValue);
					updated = true;
					break;
				}

				operationStatus = cursor.getNextDup(dbEntryKey, foundValue, LockMode.DEFAULT);
			}

			cursor.close();
			t.commit();

		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		} finally {
			// On an error the cursor is still open and the transaction neither committed nor
			// aborted; both calls do nothing after the close and commit above.
			if (cursor != null) {
				cursor.close();
			}
			if (t != null) {
				t.abort();
			}
		}

		
		
	}

	/**
	 * The date is read before it is overwritten with now, and matching uses the value read; the
	 * new date only changes the caller's object.
	 */
	private void deleteDBExternalObject(ExtObject object) throws ApplicationException {
		test(object);

		Date modificationDate = object.getModificationDate();

		Date now = new Date();
		object.setModificationDate(now);

		String type = object.getType();
		String uid = object.getUid();
		String docId = object.getDocumentId();
		if (docId == null || docId.isEmpty()) {
			docId = "-1";
		}
		String hashKey = type + "###" + uid + "###" + docId;

		Transaction t = null;
		Cursor cursor = null;
		try {
			Database objectDB = dbEnvExternalObjects.getObjectDB();

			t = dbEnvExternalObjects.getEnv().beginTransaction(null, null);

			cursor = objectDB.openCursor(t, null);

			byte[] bHashKey = hashKey.getBytes("utf-8");
			
			DatabaseEntry dbEntryKey = new DatabaseEntry(bHashKey);
			DatabaseEntry foundValue = new DatabaseEntry();
			OperationStatus operationStatus = cursor.getSearchKey(dbEntryKey, foundValue, LockMode.DEFAULT);

			while (operationStatus == OperationStatus.SUCCESS) {
				byte[] foundValueBytes = foundValue.getData();
				String foundValueStr = new String(foundValueBytes, "utf-8");
				ExtObject obj = object.getInstance(foundValueStr);
				
				Date objModificationDate = obj.getModificationDate();
				// an object with no modification date in the user query should match 
				// every object with that type, uid and documentId
				if ( modificationDate == null || modificationDate.equals(objModificationDate) ) {
					cursor.delete();					
				}

				operationStatus = cursor.getNextDup(dbEntryKey, foundValue, LockMode.DEFAULT);
			}

			cursor.close();
			t.commit();

		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		} finally {
			// On an error the cursor is still open and the transaction neither committed nor
			// aborted; both calls do nothing after the close and commit above.
			if (cursor != null) {
				cursor.close();
			}
			if (t != null) {
				t.abort();
			}
		}

		
		
	}

	/**
	 * Returns every record under the key, in the order getNextDup visits them; an absent key gives
	 * an empty list.
	 */
	private ArrayList<ExtObject> readDBExternalObjects(ExtObject object) throws ApplicationException {
		ArrayList<ExtObject> retElements = new ArrayList<ExtObject>();

		String type = object.getType();
		String uid = object.getUid();
		String docId = object.getDocumentId();
		if (docId == null || docId.isEmpty()) {
			docId = "-1";
		}

		String hashKey = type + "###" + uid + "###" + docId;

		Cursor cursor = null;
		try {
			Database objectDB = dbEnvExternalObjects.getObjectDB();
			cursor = objectDB.openCursor(null, null);

			byte[] bHashKey = hashKey.getBytes("utf-8");
			
			DatabaseEntry dbEntryKey = new DatabaseEntry(bHashKey);
			DatabaseEntry foundValue = new DatabaseEntry();
			OperationStatus operationStatus = cursor.getSearchKey(dbEntryKey, foundValue, LockMode.DEFAULT);

			while (operationStatus == OperationStatus.SUCCESS) {
				byte[] foundValueBytes = foundValue.getData();
				String foundValueStr = new String(foundValueBytes, "utf-8");
				ExtObject obj = object.getInstance(foundValueStr);
				retElements.add(obj);

				operationStatus = cursor.getNextDup(dbEntryKey, foundValue, LockMode.DEFAULT);
			}

			cursor.close();

		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		} finally {
			// On an error the cursor is still open; closing it again does nothing.
			if (cursor != null) {
				cursor.close();
			}
		}

		return retElements;

	}

	/**
	 * Objects only require a uid. A missing documentId is handled by the key building.
	 */
	private void test(ExtObject object) throws ApplicationException {
		String uid = object.getUid();
		String xmlStr = object.getXmlString();

		if (uid == null) {
			throw new ApplicationException("External object: no attribute \"uid\" specified in: " + xmlStr);
		}

	}

	/**
	 * Sets the directory, then calls init, then opens the databases; getInstance stores the
	 * handler only after all three return.
	 */
	private void init() throws ApplicationException {

		dbEnvExternalObjects = new DbEnvExternalObjects();
		dbEnvExternalObjects.setDataDir(DB_DIR_EXTERNAL_OBJECTS);
		dbEnvExternalObjects.init();
		dbEnvExternalObjects.openDatabases();

	}

	/**
	 * Times a run of readSampleData against the shared environment and prints the elapsed seconds.
	 */
	public static void main(String[] args) throws ApplicationException {

		// Called for its side effect of setting the static instance, which the following lines
		// use.
		ExternalObjectsHandler.getInstance();
		instance.beginOperation();

		System.out.print("Start ...");

		instance.readSampleData();

		// The environment is closed before the end stamp is taken, so the time spent closing
		// counts in the reported figure.
		instance.end();
		instance.endOperation();
		Double elapsedTime = new Util().getSecondWithMillisecondsBetween(instance.beginOfOperation, instance.endOfOperation);

		System.out.println("End.");
		System.out.println("Needed time: " + elapsedTime + " seconds");

	}

	/**
	 * Validates a sample local file with SchemaHandler, using a document operation built from
	 * fixed values.
	 */
	private void validateSampleDoc() throws ApplicationException {
		SchemaHandler schemaHandler = new SchemaHandler();
		MpdlDocOperation docOp = new MpdlDocOperation("bla", "bla", "", "tei", "en", "Test_1789.xml");

		String localFileName = "/Users/someuser/texts/mpdl/documents/tei/en/Test_1789.xml";
		
		schemaHandler.validate(localFileName, docOp);
	}

	private void deleteSampleData() throws ApplicationException {

		String xmlNodeId1 = "/archimedes[1]/text[1]/body[1]/chap[1]/p[1]/s[2]";
		String objectXmlStr1 = "<object type=\"element\" uid=\"userA\" documentId=\"/archimedes/it/l223.xml\" xpointer=\"#xpointer(id('page17')" + xmlNodeId1 + "\"" + ">" + "</object>";
		// parseXmlStr must yield a uid, documentId, xpath and pageNumber, or test in
		// deleteDBExternalElement throws.
		ExtElement e1 = ExtElement.parseXmlStr(objectXmlStr1);

		String xmlNodeId2 = "/archimedes[1]/text[1]/body[1]/chap[1]/p[1]/s[4]";
		String objectXmlStr2 = "<object type=\"element\" uid=\"userB\" documentId=\"/archimedes/it/l223.xml\" xpointer=\"#xpointer(id('page17')" + xmlNodeId2 + "\"" + ">" + "</object>";
		ExtElement e2 = ExtElement.parseXmlStr(objectXmlStr2);

		deleteExternalElement(e1);
		deleteExternalElement(e2);

		ExtQuery q = new ExtQuery();
		q.setUid("userA");
		q.setDocumentId("/archimedes/it/l223.xml");
		
		// Each object read back is passed to deleteExternalObject, which matches on the
		// modification date that object carries, or deletes all records under its key if it
		// carries none.
		ArrayList<ExtObject> objects = readExternalObjects(q);
		for (int i = 0;i<objects.size();i++) {
			ExtObject o = objects.get(i);
			deleteExternalObject(o);
		}

		ExtQuery q2 = new ExtQuery();
		q2.setUid("userB");
		q2.setDocumentId("/archimedes/it/l223.xml");
		
		objects = readExternalObjects(q2);
		for (int i = 0;i<objects.size();i++) {
			ExtObject o = objects.get(i);
			deleteExternalObject(o);
		}

		
	}

	/**
	 * Both sample elements use the same document and page 17, so they share the key
	 * "/archimedes/it/l223.xml###17" and are told apart by uid and xpath.
	 */
	private void createSampleData() throws ApplicationException {
		Date now = new Date();

		String sId = "/archimedes[1]/text[1]/body[1]/chap[1]/p[1]/s[2]";

		ExtElement e = new ExtElement();
		e.setUid("userA");
		e.setModificationDate(now);
		e.setDocumentId("/archimedes/it/l223.xml");
		e.setPageNumber("17");
		e.setXpath(sId);
		e.setPoint(".1");
		e.setContent("<note>This is a test note to element " + sId + " with <ref target=\"http://links.example\">this external link</ref>" +  "</note>");

		createExternalElement(e);

		ExtElement e2 = new ExtElement();
		String sId2 = "/archimedes[1]/text[1]/body[1]/chap[1]/p[1]/s[4]";

		e2.setUid("userB");
		e2.setModificationDate(now);
		e2.setDocumentId("/archimedes/it/l223.xml");
		e2.setPageNumber("17");
		e2.setXpath(sId2);
		e2.setPoint("18");
		e2.setContent("<note>This is a test note to element " + sId2 + "</note>");

		createExternalElement(e2);

		ExtQuery q1 = new ExtQuery();
		q1.setUid("userA");
		q1.setDocumentId("/archimedes/it/l223.xml");
		q1.setQueryType("fulltext");
		q1.setQueryName("seminario");

		// With its documentId set, q1 is stored under the key
		// type###userA###/archimedes/it/l223.xml, using whatever type ExtQuery reports.
		createExternalObject(q1);
		
		ExtQuery q2 = new ExtQuery();
		q2.setUid("userB");
		q2.setDocumentId("/archimedes/it/l223.xml");
		q2.setQueryType("url");

		String url = "http://archive.example/library/page-query-result.xql?document=/archimedes/it/l223.xml&pn=17&mode=text&query-type=fulltextMorph&query=seminario&query-result-pn=1"; 
		String urlDeresolved = StringUtilEscapeChars.deresolveXmlEntities(url);
		
		q2.setQueryName(urlDeresolved);
		
		createExternalObject(q2);
		
	}

	/**
	 * The date set here is replaced with the current time inside updateDBExternalElement. The
	 * stored record is matched by uid userA and the xpath the parsed element reports.
	 */
	private void updateSampleData() throws ApplicationException {
		Date now = new Date();
		
		String xmlNodeId = "/archimedes[1]/text[1]/body[1]/chap[1]/p[1]/s[2]";
		
		String objectXmlStr = "<object type=\"element\" uid=\"userA\" documentId=\"/archimedes/it/l223.xml\" xpointer=\"#xpointer(id('page17')" + xmlNodeId + "\"" + ">" +
								"<content>" +
								"<note>This is a test note to element " + xmlNodeId + " with <ref target=\"http://links.example\">this external link</ref>" +  "</note>" +
								"</content>" +
							"</object>";

		ExtElement e = ExtElement.parseXmlStr(objectXmlStr);
		e.setModificationDate(now);
		
		updateExternalElement(e);

	}

	/**
	 * Prints the elements on page 17 of the sample document, then the objects stored for userA and
	 * for userB.
	 */
	private void readSampleData() throws ApplicationException {

		ExtElement elem = new ExtElement();
		elem.setDocumentId("/archimedes/it/l223.xml");
		elem.setPageNumber("17");
		
		ArrayList<ExtElement> elements = readExternalElements(elem);
		System.out.println(elements);

		ExtQuery q1= new ExtQuery();
		q1.setUid("userA");
		q1.setDocumentId("/archimedes/it/l223.xml");
		
		ArrayList<ExtObject> objects = readExternalObjects(q1);
		System.out.println(objects);

		
		ExtQuery q2 = new ExtQuery();
		q2.setUid("userB");
		q2.setDocumentId("/archimedes/it/l223.xml");

		objects = readExternalObjects(q2);
		System.out.println(objects);

	}

	/**
	 * Closes the environment opened in init; main calls it once all sample work is done.
	 */
	private void end() throws ApplicationException {
		dbEnvExternalObjects.close();
	}

	private void beginOperation() {
		this.beginOfOperation = new Date();
	}
	
	/**
	 * Paired with beginOperation; main passes both stamps to Util to get the elapsed seconds with
	 * milliseconds.
	 */
	private void endOperation() {
		this.endOfOperation = new Date();
	}

}

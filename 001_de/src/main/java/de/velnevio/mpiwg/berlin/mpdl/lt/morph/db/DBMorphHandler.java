package de.velnevio.mpiwg.berlin.mpdl.lt.morph.db;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Form;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Lemma;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Writes and reads forms and lemmas in the DbEnvMorph environment. FormDB maps
 * "language###formName" to the xml of each lemma of the form, LemmaDB maps "language###lemmaName"
 * to the xml of each form of the lemma (several values under one key).
 */
public class DBMorphHandler {
	private String dbDirectory;
	private DbEnvMorph dbEnvMorph;

	public DBMorphHandler(String dbDir) {
		this.dbDirectory = dbDir;
	}

	/**
	 * Opens the environment; its directory is created if it does not exist yet.
	 */
	public void start() throws ApplicationException {
		// mkdirs also succeeds quietly when the directory already exists.
		new File(dbDirectory).mkdirs();
		dbEnvMorph = new DbEnvMorph();
		dbEnvMorph.setDataDir(dbDirectory);
		dbEnvMorph.init();
	}

	public void openDatabases() throws ApplicationException {
		dbEnvMorph.openDatabases();
	}

	/**
	 * Closes the databases and the environment.
	 */
	public void closeDatabases() throws ApplicationException {
		dbEnvMorph.close();
	}

	/**
	 * Removes both databases and opens them again empty.
	 */
	public void deleteMorphData() throws ApplicationException {
		// Opening right after the removal keeps the handler usable for writes.
		dbEnvMorph.removeDatabases();
		dbEnvMorph.openDatabases();
	}

	/**
	 * Number of form to lemma records.
	 */
	public long getSize() throws ApplicationException {
		try {
			// count() counts key/value pairs, so a form with three lemmas counts three.
			return dbEnvMorph.getFormDB().count();
		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		}
	}

	public void writeFormLemma(Form form, Lemma lemma) throws ApplicationException {
		// The lemma's xml is stored as one more value under the form's key, next to the lemmas
		// already there.
		write(dbEnvMorph.getFormDB(), form.getLanguage() + "###" + form.getFormName(), lemma.getXmlString());
	}

	public void writeLemmaForm(Lemma lemma, Form form) throws ApplicationException {
		write(dbEnvMorph.getLemmaDB(), lemma.getLanguage() + "###" + lemma.getLemmaName(), form.getXmlString());
	}

	/**
	 * Gets the forms of a lemma; an empty list if the lemma is not there.
	 */
	public ArrayList<Form> readForms(String language, String lemmaName) throws ApplicationException {
		// getElementValue gives null for a missing element, so any field of a Form may be null.
		ArrayList<Form> forms = new ArrayList<Form>();
		ArrayList<String> formXmlStrs = read(dbEnvMorph.getLemmaDB(), language + "###" + lemmaName);
		for (int i = 0; i < formXmlStrs.size(); i++) {
			String formXmlStr = formXmlStrs.get(i);
			Form form = new Form();
			form.setProvider(getElementValue(formXmlStr, "provider"));
			form.setLanguage(getElementValue(formXmlStr, "language"));
			form.setFormName(getElementValue(formXmlStr, "form-name"));
			form.setLemmaName(getElementValue(formXmlStr, "lemma-name"));
			form.setPos(getElementValue(formXmlStr, "pos"));
			form.setTense(getElementValue(formXmlStr, "tense"));
			form.setVoice(getElementValue(formXmlStr, "voice"));
			form.setCasus(getElementValue(formXmlStr, "casus"));
			form.setNumber(getElementValue(formXmlStr, "number"));
			form.setMood(getElementValue(formXmlStr, "mood"));
			form.setPerson(getElementValue(formXmlStr, "person"));
			form.setGender(getElementValue(formXmlStr, "gender"));
			form.setDefinite(getElementValue(formXmlStr, "definite"));
			forms.add(form);
		}
		return forms;
	}

	/**
	 * Gets the lemmas of a form (without their forms); an empty list if the form is not there.
	 */
	public ArrayList<Lemma> readLemmas(String language, String formName) throws ApplicationException {
		ArrayList<Lemma> lemmas = new ArrayList<Lemma>();
		ArrayList<String> lemmaXmlStrs = read(dbEnvMorph.getFormDB(), language + "###" + formName);
		for (int i = 0; i < lemmaXmlStrs.size(); i++) {
			String lemmaXmlStr = lemmaXmlStrs.get(i);
			Lemma lemma = new Lemma();
			lemma.setProvider(getElementValue(lemmaXmlStr, "provider"));
			lemma.setLanguage(getElementValue(lemmaXmlStr, "language"));
			// Lemmas come back without forms; MorphologyCache.getLemmasByFormName adds them.
			lemma.setLemmaName(getElementValue(lemmaXmlStr, "lemma-name"));
			lemmas.add(lemma);
		}
		return lemmas;
	}

	public void deleteLemma(Lemma lemma) throws ApplicationException {
		// Deletes every value under the key, i.e. all forms of the lemma; the records in FormDB
		// are not touched.
		delete(dbEnvMorph.getLemmaDB(), lemma.getLanguage() + "###" + lemma.getLemmaName());
	}

	public void deleteForm(Form form) throws ApplicationException {
		delete(dbEnvMorph.getFormDB(), form.getLanguage() + "###" + form.getFormName());
	}

	private void write(Database db, String keyStr, String valueStr) throws ApplicationException {
		try {
			// Keys and values are UTF-8 bytes; read and delete must encode the key the same way,
			// or they would not find it.
			DatabaseEntry dbEntryKey = new DatabaseEntry(keyStr.getBytes("utf-8"));
			DatabaseEntry dbEntryValue = new DatabaseEntry(valueStr.getBytes("utf-8"));
			db.put(null, dbEntryKey, dbEntryValue);
		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * All values stored under the key, in their sorted order.
	 */
	private ArrayList<String> read(Database db, String keyStr) throws ApplicationException {
		ArrayList<String> values = new ArrayList<String>();
		try {
			DatabaseEntry dbEntryKey = new DatabaseEntry(keyStr.getBytes("utf-8"));
			DatabaseEntry foundValue = new DatabaseEntry();
			Cursor cursor = db.openCursor(null, null);
			// getSearchKey moves to the first value of the key, and getNextDup walks the rest
			// until it stops at the last. A missing key gives an empty list.
			OperationStatus operationStatus = cursor.getSearchKey(dbEntryKey, foundValue, LockMode.DEFAULT);
			while (operationStatus == OperationStatus.SUCCESS) {
				values.add(new String(foundValue.getData(), "utf-8"));
				operationStatus = cursor.getNextDup(dbEntryKey, foundValue, LockMode.DEFAULT);
			}
			// A cursor must be closed before its database or environment is closed.
			cursor.close();
		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		}
		return values;
	}

	private void delete(Database db, String keyStr) throws ApplicationException {
		try {
			DatabaseEntry dbEntryKey = new DatabaseEntry(keyStr.getBytes("utf-8"));
			db.delete(null, dbEntryKey);
		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Text of the first element of that name in the xml written by Form or Lemma, or null.
	 */
	private String getElementValue(String xmlStr, String elemName) {
		// Plain text search, not XML parsing: only an opening tag written exactly "<name>",
		// without attributes, is found, and entities in the text are returned as stored.
		int begin = xmlStr.indexOf("<" + elemName + ">");
		int end = xmlStr.indexOf("</" + elemName + ">");
		// end < begin covers a missing closing tag (-1) and a closing tag before the opening one.
		if (begin < 0 || end < begin) {
			return null;
		}
		// The opening tag is the name plus two brackets: for "pos" the text starts 5 characters
		// after begin.
		return xmlStr.substring(begin + elemName.length() + 2, end);
	}
}

package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;
import org.apache.xerces.parsers.SAXParser;

import de.velnevio.mpiwg.berlin.mpdl.donatus.analysis.DonatusAnalyzer;
import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Caches the linguistic information that is available in an morphology document, i.e., lemma,
 * variants forms and ambiguities of variant forms.
 */
public class DonatusCache {	
	private static DonatusCache instance;
	private DonatusBerkeleyDbEnv berkeleyDBEnv = null;
	// Last time, the state of the cache was changed
	private Date state = null;
	
	// Query mode: The server program is running in query-mode for answering queries on an already analyzed corpus.
	// Document mode: The server program is running in document-mode, ie. reading and analyzing documents.
	public static int QUERY_MODE = 0;
	public static int DOCUMENT_MODE = 1;
	protected int mode = QUERY_MODE;

	private DonatusMorphologyDocument donatusMorphologyDocument = null;
	
	/**
	 * The first call creates the cache and opens its Berkeley database environment. Every later
	 * call returns that same object.
	 */
	public static DonatusCache getInstance() throws ApplicationException {
		if (instance==null) {
			instance = new DonatusCache();
		    instance.init();
		}
		return instance;
	}
	
	/**
	 * Sets up the Berkeley database environment of the cache.
	 */
	private void init() throws ApplicationException {
		try {
			berkeleyDBEnv = new DonatusBerkeleyDbEnv();
			berkeleyDBEnv.setup(false);
			state = new Date();
		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		}
	}
	
	public int getMode() {
		return mode;
	}

	/**
	 * Switching to QUERY_MODE drops the in-memory document, so later lookups go to the database.
	 * Switching to DOCUMENT_MODE keeps whatever document analyze last built.
	 */
	public void setMode(int newMode) {
		mode = newMode;
		if (newMode==QUERY_MODE) {
			donatusMorphologyDocument = null;
		}
	}

	public void close() {
		berkeleyDBEnv.close();
	}
	
	public void deleteCache() {
		berkeleyDBEnv.removeDatabases();
		state = new Date();
	}
	
	/**
	 * Sets up the in-memory data structures for storing the linguistic data for the morphology
	 * documents. Can be used in document-mode.
	 */
	public void analyze(DonatusAnalyzer analyzer, String docUri, ArrayList<String> sentences) throws ApplicationException {
		// Each call replaces the in-memory document, so lemmas added for an earlier document and
		// not yet saved are dropped.
		DonatusHandler donatusHandler = new DonatusHandler(analyzer);	
		// Set up data structures for adding information about the current document
		donatusMorphologyDocument = donatusHandler.analyze(docUri, sentences);
	}
	
	/**
	 * The variant goes to the lemma already found for its form. If there is none, it goes to a
	 * lemma with the given form. Only when both lookups fail is a new lemma created. Creating a
	 * lemma needs a document from analyze; without one, putLemma is called on null.
	 */
	public void addVariant(String language, String lemmaForm, String type, String variantForm) throws ApplicationException {
		DonatusLemma lemma = getLemmaByVariantForm(language, variantForm);
		if (lemma==null) {
			lemma = getLemmaByLemmaForm(language, lemmaForm);
			if (lemma==null) {
				lemma = new DonatusLemma(donatusMorphologyDocument, language, type, lemmaForm);
				donatusMorphologyDocument.putLemma(lemma);					
			}
		}
		DonatusVariant v = new DonatusVariant(lemma, type, variantForm);
		lemma.addVariant(v);
	}
	
	/**
	 * Writes the in-memory data structures for the newly analyzed document to the Donatus Berkeley database
	 * and saves the morphology and wtag files of the document.
	 */
	public void saveLemmas() throws ApplicationException {	
		// Requires a document from analyze and a docUri that parses as a URL. Only the URL path is
		// used to build the file names.
		try {
			String docUri = donatusMorphologyDocument.getDocUri();
			URL url = new URL(docUri);
			String path = url.getPath();
			writeLemmas(donatusMorphologyDocument);	
			Date endOfOperation = new Date();
			// This is the current time in milliseconds since the epoch, not a duration, so every
			// save produces new file names. For a path "/texts/a.xml" and a time of 1200000000000,
			// the morphology file becomes "/texts/a-donatus-morph-v1200000000000.xml"; a path without
			// ".xml" gets the suffix appended, so "/texts/a" gives the same file name.
			long saveTime = endOfOperation.getTime();

			// Save donatus-morphology file
			String donatusMorphologyPathName = path.replaceFirst("\\.xml|$", "-donatus-morph-v" + saveTime + ".xml");
			String analyzedFilesDirStr = DonatusConstants.BERKELEY_DB_DIR + "/donatusAnalyzedFiles";
			String morphDocFilePathStr = analyzedFilesDirStr + donatusMorphologyPathName;
			// Checked before writing so that ".." segments in the document path cannot place the
			// file outside the analyzed-files directory.
			checkInsideDir(analyzedFilesDirStr, morphDocFilePathStr);
			FileUtil fileUtil = new FileUtil();
			byte[] morphDocBytes = donatusMorphologyDocument.getDocumentBytes();
			fileUtil.saveFile(morphDocBytes, morphDocFilePathStr);

			// Save wtag file
			String donatusWtagPathName = path.replaceFirst("\\.xml|$", "-donatus-wtag-v" + saveTime + ".xml");
			String wtagFilePathStr = analyzedFilesDirStr + donatusWtagPathName;
			checkInsideDir(analyzedFilesDirStr, wtagFilePathStr);
			byte[] wtagBytes = donatusMorphologyDocument.getWtagBytes();
			fileUtil.saveFile(wtagBytes, wtagFilePathStr);
		} catch (MalformedURLException e) {
			throw new ApplicationException(e);
		} catch (IOException e) {
			throw new ApplicationException(e);
		}
		state = new Date();
	}
	
	/**
	 * Returns the lemma that belongs to the given variantForm.
	 */
	public DonatusLemma getLemmaByVariantForm(String language, String variantForm) throws ApplicationException {
		DonatusLemma lemma = null;	
		if (mode==QUERY_MODE) {
			lemma = readVariantLemma(null, language, variantForm);
		} else {
			if (donatusMorphologyDocument!=null) {
				DonatusVariant v = donatusMorphologyDocument.getVariant(variantForm);
				if (v!=null) {
				    DonatusLemma l = v.getLemma();
                    // Looked up again by form so the caller gets the document's own lemma object
                    // for that form.
                    lemma = donatusMorphologyDocument.getLemma(l.getForm());				    
				}
			}
		}
		return lemma;
	}
	
	/**
	 * Returns the lemma that belongs to the given form.
	 */
	public DonatusLemma getLemmaByLemmaForm(String language, String lemmaForm) throws ApplicationException {
		DonatusLemma lemma = null;
		if (mode==QUERY_MODE) {
			lemma = readLemma(null, language, lemmaForm);
		} else {
			if (donatusMorphologyDocument!=null) {
				lemma = donatusMorphologyDocument.getLemma(lemmaForm);
			}
		}
		return lemma;
	}
	
	/**
	 * Returns an array of DonatusVariant objects for a given query string. The query string can be a Lucene query string, which is
	 * an unstructured collection of words which are then treated as variants of a lemma (OR query). In interpreting the query string,
	 * the component variants are picked from the query and their lemmas are retrieved from the cache. All the variants belonging
	 * to these lemmas are then determined and returned to the caller.
	 */
	public ArrayList<DonatusVariant> getQueryVariants(String language, String luceneQueryString) throws ApplicationException {
		// Never null. An unknown variant contributes nothing, and two query words with the same
		// lemma add that lemma's variants twice.
		ArrayList<DonatusVariant> result = new ArrayList<DonatusVariant>();
		// Pick the variants from the Lucene query string, other information is ignored for the time being.
		ArrayList<String> variantsFromQuery = getVariantsFromLuceneQuery(luceneQueryString);
		if ((variantsFromQuery!=null) && !variantsFromQuery.isEmpty()) {
			// Determine the lemmas of all the variants
			for (int i=0; i<variantsFromQuery.size(); i++) {
				String variantStr = variantsFromQuery.get(i);
				DonatusLemma lemma = getLemmaByVariantForm(language, variantStr);
				if (lemma!=null) {
					ArrayList<DonatusVariant> lemmaVariants = lemma.getVariants();
					result.addAll(lemmaVariants);
				}
			}
		}
		return result;
	}
	
	/**
	 * Writes a document to the Donatus Berkeley database. If the same variant form for the same 
	 * language ('key') already exists and both have the same lemma, their variants are combined;
	 * entries with a different lemma are left unchanged.
	 * @param donatusMorphologyDocument 
	 */
	private void writeLemmas(DonatusMorphologyDocument donatusMorphologyDocument) throws ApplicationException {
		// No transaction spans the loop, so each put stands on its own. A failure midway leaves
		// the earlier entries written.
		Transaction txn = null;
		// Write all the forms stored in documentVariantForms array
		ArrayList<DonatusVariant> variants = donatusMorphologyDocument.getVariants();
		for (int i=0; i<variants.size(); i++) {
			DonatusVariant newVariant = variants.get(i);
			String newVariantForm = newVariant.getForm();
			String language = newVariant.getLemma().getLanguage();
			// Check arguments
			boolean skipVariant = false;
			// Variants without a form or a language are not stored under any key.
			if ((newVariantForm==null) || (language==null) || newVariantForm.equals("") || language.equals("")) {
				skipVariant = true;
			}		
			if (!skipVariant) {
				DonatusLemma newVariantLemma = newVariant.getLemma();
				// The lookup uses the stored database entry, so the comparison below is against
				// what an earlier save wrote.
				DonatusLemma dbVariantLemma = readVariantLemma(txn, language, newVariantForm);
				if (dbVariantLemma!=null) {
					// A corresponding database entry has been found
					String dbVariantForm = dbVariantLemma.getForm();
					String newVariantLemmaForm = newVariantLemma.getForm();
					// The stored lemma's form is compared with the new lemma's form. When they
					// differ, the existing entry stays and the new variant is not written.
					if (dbVariantForm.equals(newVariantLemmaForm)) {
						// Both documents have the same lemma, combined their sets of variant forms
						ArrayList<DonatusVariant> newVariantLemmaVariants = newVariantLemma.getVariants();
						for (int j=0; j<newVariantLemmaVariants.size(); j++) {
							DonatusVariant v = newVariantLemmaVariants.get(j);
							dbVariantLemma.addVariant(v);
						}
						// Update the lemma in database
						writeLemmaByVariantKey(txn, newVariant, dbVariantLemma);
					} else {
						// The lemmas are not the same, i.e., have different lemma forms
						// TODO: should be recorded somehow ...
					}
				} else {
					// No corresponding entry with the same lemma form has been found in the database, 
					// so write it out to the database.
					writeLemmaByVariantKey(txn, newVariant, newVariantLemma);
				}
			}
		}
		// Also write out the lemmas keyed by their lemma form
		ArrayList<DonatusLemma> lemmas = donatusMorphologyDocument.getLemmas();
		// Lemma entries are overwritten without merging, unlike the variant entries above.
		for (int i=0; i<lemmas.size(); i++) {
			DonatusLemma lemma = lemmas.get(i);
			String lemmaForm = lemma.getForm();
			String language = lemma.getLanguage();
			// Check arguments
			boolean skipLemma = false;
			if ((lemmaForm==null) || (language==null) || lemmaForm.equals("") || language.equals("")) {
				skipLemma = true;
			}		
			if (!skipLemma) {
				writeLemmaByLemmaKey(txn, lemma);	
			}
		}
		// Save date of last write operation
		state = new Date();
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The separator
	 * appended to the directory stops a sibling such as "donatusAnalyzedFiles2" from passing the
	 * prefix test, and the directory itself never passes.
	 */
	private static void checkInsideDir(String dirStr, String filePathStr) throws IOException {
		String dirPath = new File(dirStr).getCanonicalPath();
		String filePath = new File(filePathStr).getCanonicalPath();
		if (!filePath.startsWith(dirPath + File.separator)) {
			throw new IOException("File path is outside of directory " + dirStr + ": " + filePathStr);
		}
	}
	
	private ArrayList<String> getVariantsFromLuceneQuery(String queryString) {
		ArrayList<String> variants = new ArrayList<String>();
		// Splits on single spaces only, so repeated spaces yield empty tokens, which are kept as
		// variants. A null query throws NullPointerException.
		String[] variantTokens = queryString.split(" ");
		for (int i=0; i<variantTokens.length; i++) {
			String token = variantTokens[i];
			// Skip tokens that contain Lucene operator characters or keywords, e.g. * or +;
			// all other tokens are treated as variants
			if (token.contains("*") || token.contains("?") || token.contains("~") ||
				token.contains("-") || token.contains("+") || token.contains("^") ||
				token.contains("OR") || token.contains("AND") || token.contains("NOT")) {
				// The keyword test is case-sensitive and matches substrings, so a word such as
				// "FORM" is skipped while "or" is kept. Hyphenated words are skipped too.
				continue;
			} else {
  			    variants.add(token);					
			}
		}
		return variants;
	}
	
	private void writeLemmaByVariantKey(Transaction txn, DonatusVariant variantKey, DonatusLemma lemma) throws ApplicationException {
		try {
    		// Construct key from the language of the variant's lemma and the variant's form
    		String variantKeyStr = variantKey.getLemma().getLanguage() + "###" + variantKey.getForm();
    		// The key is the language, "###" and the form, e.g. "la###amavi". readVariantLemma and
    		// readLemma must build keys the same way, or stored entries are not found.
    		DatabaseEntry dbEntryKey = new DatabaseEntry(variantKeyStr.getBytes("UTF-8"));
    		// Construct value from XML plus analysis elements
    		String lemmaXmlValue = lemma.getXmlString();
    		DatabaseEntry dbEntryValue = new DatabaseEntry(lemmaXmlValue.getBytes("UTF-8"));
			Database variantDB = berkeleyDBEnv.getVariantDB();
    		variantDB.put(txn, dbEntryKey, dbEntryValue);
		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		}
	}
	
	private void writeLemmaByLemmaKey(Transaction txn, DonatusLemma lemma) throws ApplicationException {
		try {
    		// Construct key from the lemma's language and form
    		String lemmaKeyStr = lemma.getLanguage() + "###" + lemma.getForm();
    		DatabaseEntry dbEntryKey = new DatabaseEntry(lemmaKeyStr.getBytes("UTF-8"));
    		// Construct value from XML plus analysis elements
    		String lemmaXmlValue = lemma.getXmlString();
    		DatabaseEntry dbEntryValue = new DatabaseEntry(lemmaXmlValue.getBytes("UTF-8"));
			Database lemmaDB = berkeleyDBEnv.getLemmaDB();
			lemmaDB.put(txn, dbEntryKey, dbEntryValue);
		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		}
	}
	
	private DonatusLemma readVariantLemma(Transaction txn, String language, String variantForm) throws ApplicationException {
		DonatusLemma lemma = null;
		String hashKey = language + "###" + variantForm;               
		Cursor cursor = null;
		try {
			Database variantDB = berkeleyDBEnv.getVariantDB();
			cursor = variantDB.openCursor(txn, null);
	        // Convert hashkey string to bytes for Berkeley DB
    		byte[] bHashKey = hashKey.getBytes("UTF-8");
        	// Convert to byte array to a DatabaseEntry
            DatabaseEntry dbEntryKey = new DatabaseEntry(bHashKey);
        	// Declare DatabaseEntry foundXmlLemmaValue for keeping search result
            DatabaseEntry foundXmlLemmaValue = new DatabaseEntry();
        	// Find values belonging to the key: the returned value parameter is foundXmlLemmaValue
            OperationStatus operationStatus = variantDB.get(null, dbEntryKey, foundXmlLemmaValue, LockMode.DEFAULT);
            // A missing key leaves the result null, and callers treat null as an unknown form.
            if (operationStatus==OperationStatus.SUCCESS) {
            	// Obtain data belonging to an entry in the document database
	            byte[] foundXmlLemmaValueBytes = foundXmlLemmaValue.getData();
	            String foundXmlLemmaStr = new String(foundXmlLemmaValueBytes, "UTF-8");
	            lemma = parseXmlLemmaString(language, foundXmlLemmaStr);
  	        }
        } catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		} finally {
			if (cursor!=null)
				cursor.close();
		}
		return lemma;
	}
	
	private DonatusLemma readLemma(Transaction txn, String language, String lemmaForm) throws ApplicationException {	
		DonatusLemma lemma = null;
		String hashKey = language + "###" + lemmaForm;               
		Cursor cursor = null;
		try {
			Database lemmaDB = berkeleyDBEnv.getLemmaDB();
   			cursor = lemmaDB.openCursor(txn, null);
	        // Convert hashkey string to bytes for Berkeley DB
    		byte[] bHashKey = hashKey.getBytes("UTF-8");
        	// Convert to byte array to a DatabaseEntry
            DatabaseEntry dbEntryKey = new DatabaseEntry(bHashKey);
        	// Declare DatabaseEntry foundXmlLemmaValue for keeping search result
            DatabaseEntry foundXmlLemmaValue = new DatabaseEntry();
        	// Find values belonging to the key: the returned value parameter is foundXmlLemmaValue
            OperationStatus operationStatus = lemmaDB.get(null, dbEntryKey, foundXmlLemmaValue, LockMode.DEFAULT);
            if (operationStatus==OperationStatus.SUCCESS) {
            	// Obtain data belonging to an entry in the document database
	            byte[] foundXmlLemmaValueBytes = foundXmlLemmaValue.getData();
	            String foundXmlLemmaStr = new String(foundXmlLemmaValueBytes, "UTF-8");
	            lemma = parseXmlLemmaString(language, foundXmlLemmaStr);
  	        }
        } catch (DatabaseException e) {
			throw new ApplicationException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		} finally {
			if (cursor!=null)
				cursor.close();
		}
		return lemma;
	}
	
	private DonatusLemma parseXmlLemmaString(String language, String xmlLemmaString) throws ApplicationException {
		DonatusLemma lemma = null;
		DonatusMorphologyDocument morphologyDoc = parseDonatusMorphDoc(language, xmlLemmaString);
		ArrayList<DonatusLemma> lemmas = morphologyDoc.getLemmas();
		// The stored value holds one lemma. Only the first parsed lemma is returned, or null if
		// none was parsed.
		if (lemmas.size()>0) {
	    	lemma = lemmas.get(0);		    		
		}
	    return lemma;
	}

	private DonatusMorphologyDocument parseDonatusMorphDoc(String language, String xmlString) throws ApplicationException {	
		DonatusMorphologyDocument morphologyDoc = null;
		try {
			XMLReader xmlParser = new SAXParser();			
			DonatusMorphologyDocumentContentHandler donatusMorphContentHandler  = new DonatusMorphologyDocumentContentHandler("tempDummyUri", language);
	        xmlParser.setContentHandler(donatusMorphContentHandler);
	        // Add header and footer information to obtain a complete morphology document
	        String morphDocDefXml = getDonatusMorphDocDefXml();
	        String morphDocMorphStartXml = "<morphology xmlns=\"http://archimedes.fas.harvard.edu/ns/morphology/3\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n";
			String morphDocMorphEndXml = "</morphology>";
		    // Join all partial XML strings to create a XML string for a valid morphology document
			String morphDocXml = morphDocDefXml + morphDocMorphStartXml + xmlString + morphDocMorphEndXml;
			// Stored values are lemma fragments without a root element. Wrapping them in the DTD
			// and a morphology element makes a complete document for the content handler.
			Reader reader = new StringReader(morphDocXml);			
			InputSource input = new InputSource(reader);
            xmlParser.parse(input);
            morphologyDoc = donatusMorphContentHandler.getResult();					
		} catch (SAXException e) {
			throw new ApplicationException(e);
		} catch (IOException e) {
			throw new ApplicationException(e);
		}
		return morphologyDoc;
	}
	
	private static String getDonatusMorphDocDefXml() {
		// The internal DTD supplies the #FIXED attribute values, such as xlink:type "simple", to
		// elements that omit them. The parser reads characters from a StringReader, so the
		// encoding named in the declaration does not change decoding.
		String defXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
								+ "<!DOCTYPE morphology [\n"
								+ "<!ELEMENT morphology (lemma*, context-form*)>\n"
								+ "<!ELEMENT lemma (definition?, variant*)>\n"
								+ "<!ELEMENT context-form (tokens, analysis)>\n"
								+ "<!ELEMENT definition (#PCDATA)>\n"
								+ "<!ELEMENT variant (analysis)*>\n"
								+ "<!ELEMENT analysis EMPTY>\n"
								+ "<!ELEMENT tokens (token+)>\n"
								+ "<!ELEMENT token EMPTY>\n"
								+ "<!ATTLIST morphology\n"
								+ "   xmlns           CDATA           #FIXED \"http://archimedes.fas.harvard.edu/ns/morphology/3\"\n"
								+ "   xmlns:xlink     CDATA           #FIXED \"http://www.w3.org/1999/xlink\">\n"
								+ "<!ATTLIST lemma\n"
								+ "   form            CDATA           #REQUIRED\n"
								+ "   lang            CDATA           #REQUIRED>\n"
								+ "<!ATTLIST definition\n"
								+ "   lang            CDATA           #IMPLIED>\n"
								+ "<!ATTLIST variant\n"
								+ "   form            CDATA           #REQUIRED\n"
								+ "   modified        (y|n)           #IMPLIED>\n"
								+ "<!ATTLIST analysis\n"
								+ "   desc            CDATA           #IMPLIED\n"
								+ "   xlink:href      CDATA           #IMPLIED\n"
								+ "   xlink:type      (simple)        #FIXED \"simple\"\n"
								+ "   form            CDATA           #IMPLIED\n"
								+ "   id              ID              #IMPLIED>\n"
								+ "<!ATTLIST context-form\n"
								+ "   lang            CDATA           #REQUIRED\n"
								+ "   xlink:href      CDATA           #REQUIRED\n"
								+ "   xlink:type      (simple)        #FIXED \"simple\">\n"
								+ "<!ATTLIST token\n"
								+ "   form            CDATA           #REQUIRED\n"
								+ "   count           CDATA           #REQUIRED>\n"
								+ "]>\n";
		return defXml;
	}	
}

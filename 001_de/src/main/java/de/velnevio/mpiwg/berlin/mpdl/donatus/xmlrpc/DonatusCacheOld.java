/*
 * Caches Donatus morphology results in two Berkeley DB databases and answers lemma lookups, either
 * from those databases or from the document analyzed most recently. cacheLemmas sends sentences
 * through DonatusHandler and then writes the results. Each variant's lemma XML is stored under a
 * "language###variantForm" key in the variant database, and each lemma under
 * "language###lemmaForm" in the lemma database. The morphology and wtag bytes are then saved as
 * files. On lookup in QUERY_MODE, the stored XML fragment is wrapped in a DTD and a morphology
 * root and parsed again with SAX. In DOCUMENT_MODE, the in-memory document kept from the last
 * cacheLemmas call is used, so setMode, cacheLemmas and lookups on one instance affect each other.
 */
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
import de.velnevio.mpiwg.berlin.mpdl.util.Util;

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

/** Hier wird BerkeleyDB mit Donatus kombiniert.
 * 
 *   Speichern der XML-Strings der Lemma-Elemente in Berkeley DB. 
 *   Zugriff auf aus den Lemma-Elementen erzeugte DonatusLemma-Objekte.
 */
public class DonatusCacheOld {

    /**
     * Created on the first getInstance call and reused afterwards, so init runs together with its
     * creation.
     */
    private static DonatusCacheOld instance;
    

    /**
     * Opened by init with setup(false); it supplies the variant and lemma databases used by every
     * read and write below.
     */
    private DonatusBerkeleyDbEnv berkeleyDBEnv = null;
    /**
     * Reset to the current time by init, deleteCache, writeLemmas and a successful cacheLemmas.
     */
    private Date state = null;

    public static int QUERY_MODE = 0;
    public static int DOCUMENT_MODE = 1;
    /**
     * Chooses where getLemma looks: the variant database (QUERY_MODE, the default) or the held
     * document (DOCUMENT_MODE).
     */
    protected int mode = QUERY_MODE;

    /**
     * Result of the latest cacheLemmas call; it is set whatever the mode, but getLemma reads it
     * only in DOCUMENT_MODE.
     */
    private DonatusMorphologyDocument donatusMorphologyDocument = null;
    
    
    /**
     * Creates the instance lazily; if environment setup throws a DatabaseException, no instance is
     * stored and the next call tries again.
     */
    public static DonatusCacheOld getInstance() throws ApplicationException {
    	if (instance == null) {
    		instance = new DonatusCacheOld();
    		instance.init();
    	}
    	return instance;
    }
    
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
     * Switching to QUERY_MODE drops the held document, so lookups go only to Berkeley DB.
     * Switching to DOCUMENT_MODE keeps whatever is held, which stays null until cacheLemmas has
     * run.
     */
    public void setMode(int newMode) {
        mode = newMode;
        if (newMode == QUERY_MODE) {
            donatusMorphologyDocument = null;
        }
    }


    public void close() {
        berkeleyDBEnv.close();
    }


    /**
     * Removes the databases through the environment and resets state; the analyzed files saved by
     * cacheLemmas are not touched here.
     */
    public void deleteCache() {
        berkeleyDBEnv.removeDatabases();
        state = new Date();
    }


    /**
     * Runs three steps in order: remote analysis, database writes, then saving two files. docUri
     * must parse as a URL because its path names the output files. A failure in any step stops the
     * rest and leaves state unchanged.
     */
    public void cacheLemmas(DonatusAnalyzer analyzer, String docUri, ArrayList<String> sentences) throws ApplicationException {

        try {
        	Date beginOfOperation1 = new Date();
			
			// A malformed docUri fails here, before any analysis, and is rethrown as
			// ApplicationException.
			URL url = new URL(docUri);
			String path = url.getPath();
			
			System.out.print("Indexing: " +  path + " Donatus-Analyze ... ");

	        /*** 
	         * Einstiegspunkt (für DOCUMENT_MODE): Beginn des Donatus-Analysevorgangs
	         ***/
	        DonatusHandler donatusHandler = new DonatusHandler(analyzer);
	        // The analyzed document replaces any earlier one, so in DOCUMENT_MODE later lookups
	        // see only this document.
	        donatusMorphologyDocument = donatusHandler.analyze(docUri, sentences);
	        
	        Date endOfOperation1 = new Date();
	        // Elapsed times are printed to standard output as progress, with no line break until
	        // the caller adds one.
	        Double elapsedTime1 = new Util().getSecondWithMillisecondsBetween(beginOfOperation1, endOfOperation1);
	
	        System.out.print(elapsedTime1 + " sec ... Writing lemmas to BerkeleyDB ... ");

	        Date beginOfOperation2 = new Date();

	        writeLemmas(donatusMorphologyDocument);
	        
	        Date endOfOperation2 = new Date();
	        Double elapsedTime2 = new Util().getSecondWithMillisecondsBetween(beginOfOperation2, endOfOperation2);

	        System.out.print(elapsedTime2 + " sec ... Stemming ... ");
	        
	        // Replaces the first ".xml" anywhere in the path, not only a trailing one, or appends to a
	        // path without one. Example: "/docs/a.xml" with time 1200000000000 becomes
	        // "/docs/a-donatus-morph-v1200000000000.xml".
	        String donMorphPath = path.replaceFirst("\\.xml|$", "-donatus-morph-v" + endOfOperation2.getTime() + ".xml");
	        // The URL path is appended below BERKELEY_DB_DIR; for example "/docs/a.xml" is saved
	        // under ".../berkeleyDB/donatusAnalyzedFiles/docs/a-donatus-morph-v<time>.xml".
	        String morphDocFilePathStr = DonatusConstants.BERKELEY_DB_DIR + "/donatusAnalyzedFiles" + donMorphPath;

	        FileUtil fileUtil = new FileUtil();
	        byte[] morphDocBytes = donatusMorphologyDocument.getDocumentBytes();
	        fileUtil.saveFile(morphDocBytes, morphDocFilePathStr);
	        
	        // Uses the same timestamp as the morphology file, so the two files from one run share
	        // a version suffix.
	        String donWtagPath = path.replaceFirst("\\.xml|$", "-donatus-wtag-v" + endOfOperation2.getTime() + ".xml");
	        String wtagFilePathStr = DonatusConstants.BERKELEY_DB_DIR + "/donatusAnalyzedFiles" + donWtagPath;
	        byte[] wtagBytes = donatusMorphologyDocument.getWtagBytes();
	        fileUtil.saveFile(wtagBytes, wtagFilePathStr);

        } catch (MalformedURLException e) {
			throw new ApplicationException(e);
		} catch (IOException e) {
			throw new ApplicationException(e);
		}
	        
        // Reached only when analysis, writes and both saves succeed, because every caught
        // exception is rethrown.
        state = new Date();
    }

    
    /**
     * Returns null when nothing matches. In DOCUMENT_MODE, the variant's lemma form is looked up
     * again in the document, so the document's own lemma instance is returned rather than the one
     * attached to the variant.
     */
    public DonatusLemma getLemma(String language, String variantForm) throws ApplicationException {
        DonatusLemma lemma = null;
        if (mode == QUERY_MODE) {
            lemma = readVariantLemma(null, language, variantForm);
        }
        else {  // mode == DOCUMENT_MODE
            if (donatusMorphologyDocument != null) {
                DonatusVariant v = donatusMorphologyDocument.getVariant(variantForm);
                if (v != null) {
                    DonatusLemma l = v.getLemma();
                    lemma = donatusMorphologyDocument.getLemma(l.getForm());
                }
            }
        }
        return lemma;
    }


    /**
     * Each exact token from the query yields all variants of its lemma. Tokens with the same lemma
     * add its variants again; for example, "amo amas" both resolving to lemma "amo" gives that
     * list twice.
     */
    public ArrayList<DonatusVariant> getQueryVariants(String language, String luceneQueryString) throws ApplicationException {

        ArrayList<DonatusVariant> result = new ArrayList<DonatusVariant>();

        ArrayList<String> variantsFromQuery = getVariantsFromLuceneQuery(luceneQueryString);
        if ((variantsFromQuery != null) && (!variantsFromQuery.isEmpty())) {
            for (int i = 0; i < variantsFromQuery.size(); i++) {
                String variantStr = variantsFromQuery.get(i);
                DonatusLemma lemma = getLemma(language, variantStr);
                if (lemma != null) {
                    ArrayList<DonatusVariant> lemmaVariants = lemma.getVariants();
                    result.addAll(lemmaVariants);
                }
            }
        }
        return result;
    }

    
    /*************************************
     * Private methods.
     *************************************/

    private void writeLemmas(DonatusMorphologyDocument donatusMorphologyDocument) throws ApplicationException {

        Transaction txn = null;

        ArrayList<DonatusVariant> variants = donatusMorphologyDocument.getVariants();
        for (int i = 0; i < variants.size(); i++) {
            DonatusVariant newVariant = variants.get(i);
            String newVariantForm = newVariant.getForm();
            String language = newVariant.getLemma().getLanguage();

            // Variants with a null or empty form or language are skipped and never reach the
            // database.
            if ((newVariantForm != null) && (language != null) && (!newVariantForm.equals("")) && (!language.equals(""))) {

                DonatusLemma newVariantLemma = newVariant.getLemma();
                DonatusLemma dbVariantLemma = readVariantLemma(txn, language, newVariantForm);

                if (dbVariantLemma != null) {
                    // Merge only when the stored lemma has the same form. Example: stored key
                    // "la###amas" points to lemma "amo", and the new lemma is also "amo", so the
                    // new variants join the stored list and it is rewritten. If the new lemma were
                    // "amare", the stored entry would stay and the new one would be dropped.
                    if (dbVariantLemma.getForm().equals(newVariantLemma.getForm())) {
                        ArrayList<DonatusVariant> newVariantLemmaVariants = newVariantLemma.getVariants();
                        for (int j = 0; j < newVariantLemmaVariants.size(); j++) {
                            DonatusVariant v = newVariantLemmaVariants.get(j);
                            // addVariant registers each variant in the stored lemma's own
                            // morphology document and skips forms the stored list already
                            // contains.
                            dbVariantLemma.addVariant(v);
                        }
                        writeLemmaByVariantKey(txn, newVariant, dbVariantLemma);
                    }
                }
                else {
                    // No entry yet for this language and variant, so the new lemma is stored as it
                    // stands.
                    writeLemmaByVariantKey(txn, newVariant, newVariantLemma);
                }
            }
        }

        ArrayList<DonatusLemma> lemmas = donatusMorphologyDocument.getLemmas();
        for (int i = 0; i < lemmas.size(); i++) {
            DonatusLemma lemma = lemmas.get(i);
            String lemmaForm = lemma.getForm();
            String language = lemma.getLanguage();
            if ((lemmaForm != null) && (language != null) && (!lemmaForm.equals("")) && (!language.equals(""))) {
                // Unlike the variant pass, this overwrites any stored lemma with the same key
                // without merging.
                writeLemmaByLemmaKey(txn, lemma);
            }
        }

        state = new Date();        
    }


    /**
     * Splits on single spaces and keeps only tokens with no wildcard, fuzzy, boost, sign or
     * boolean characters. The test is a substring match, so "CORN" (it contains "OR") and
     * "half-life" are dropped. Example: "amo am* OR amas" gives ["amo", "amas"]. Consecutive
     * spaces produce empty tokens, and these are kept.
     */
    private ArrayList<String> getVariantsFromLuceneQuery(String queryString) {

        ArrayList<String> variants = new ArrayList<String>();
        String[] variantTokens = queryString.split(" ");
        for (int i = 0; i < variantTokens.length; i++) {
            String token = variantTokens[i];
            if (token.contains("*") || token.contains("?") || token.contains("~") || token.contains("-") || token.contains("+") || token.contains("^") || token.contains("OR") || token.contains("AND") || token.contains("NOT")) {
                // nur genaue Anfragen verwenden
            }
            else {
                variants.add(token);
            }
        }
        return variants;
    }


    /**
     * The key language comes from the variant's lemma, not from the lemma being stored; a put on
     * an existing key replaces its value.
     */
    private void writeLemmaByVariantKey(Transaction txn, DonatusVariant variantKey, DonatusLemma lemma) throws ApplicationException {

        try {
            // "###" separates language and form; for example language "la" and form "amas" give
            // the key "la###amas".
            String variantKeyStr = variantKey.getLemma().getLanguage() + "###" + variantKey.getForm();

            DatabaseEntry dbEntryKey = new DatabaseEntry(variantKeyStr.getBytes("UTF-8"));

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


    /**
     * The key uses the lemma's own language and form, for example "la###amo"; the value is the
     * same lemma XML format as in the variant database.
     */
    private void writeLemmaByLemmaKey(Transaction txn, DonatusLemma lemma) throws ApplicationException {

        try {
            String lemmaKeyStr = lemma.getLanguage() + "###" + lemma.getForm();

            DatabaseEntry dbEntryKey = new DatabaseEntry(lemmaKeyStr.getBytes("UTF-8"));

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


    /**
     * @param txn
     * @param variantForm
     * @return - The lemma for the given variantForm or null.
     * @throws ApplicationException 
     */
    private DonatusLemma readVariantLemma(Transaction txn, String language, String variantForm) throws ApplicationException {

        DonatusLemma lemma = null;
        // Must match the key format built in writeLemmaByVariantKey, or stored entries are never
        // found.
        String hashKey = language + "###" + variantForm;

        Cursor cursor = null;
        try {
            Database variantDB = berkeleyDBEnv.getVariantDB();
            cursor = variantDB.openCursor(txn, null);

            byte[] bHashKey = hashKey.getBytes("UTF-8");
            DatabaseEntry dbEntryKey = new DatabaseEntry(bHashKey);

            DatabaseEntry foundXmlLemmaValue = new DatabaseEntry();
            OperationStatus operationStatus = variantDB.get(null, dbEntryKey, foundXmlLemmaValue, LockMode.DEFAULT);
            // Any status other than SUCCESS, including a missing key, leaves lemma null.
            if (operationStatus == OperationStatus.SUCCESS) {
                byte[] foundXmlLemmaValueBytes = foundXmlLemmaValue.getData();
                String foundXmlLemmaStr = new String(foundXmlLemmaValueBytes, "UTF-8");

                lemma = parseXmlLemmaString(language, foundXmlLemmaStr);
            }

        } catch (DatabaseException e) {
            throw new ApplicationException(e);

        } catch (UnsupportedEncodingException e) {
            throw new ApplicationException(e);

        } finally {
            // Closed in finally, so the cursor is released even when the lookup or decoding
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return lemma;
    }


    /**
     * Only the first lemma of the parsed document is returned; a fragment that yields no lemma
     * gives null.
     */
    private DonatusLemma parseXmlLemmaString(String language, String xmlLemmaString) throws ApplicationException {

        DonatusLemma lemma = null;

        DonatusMorphologyDocument morphologyDoc = parseDonatusMorphDoc(language, xmlLemmaString);
        ArrayList<DonatusLemma> lemmas = morphologyDoc.getLemmas();
        if (lemmas.size() > 0) {
            lemma = lemmas.get(0);
        }

        return lemma;
    }


    /**
     * A stored value is a bare lemma fragment. Prefixing the XML declaration, the DTD and a
     * namespaced morphology root lets the SAX parser read it as a full document. The content
     * handler gets a placeholder URI and the caller's language.
     */
    private DonatusMorphologyDocument parseDonatusMorphDoc(String language, String xmlString) throws ApplicationException {

        DonatusMorphologyDocument morphologyDoc = null;

        try {
            XMLReader xmlParser = new SAXParser();
            DonatusMorphologyDocumentContentHandler donatusMorphContentHandler = new DonatusMorphologyDocumentContentHandler("tempDummyUri", language);
            xmlParser.setContentHandler(donatusMorphContentHandler);

            String morphDocDefXml = getDonatusMorphDocDefXml();
            String morphDocMorphStartXml = "<morphology xmlns=\"http://archimedes.fas.harvard.edu/ns/morphology/3\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n";
            String morphDocMorphEndXml = "</morphology>";

            // For example, a fragment "<lemma form="amo" lang="la">...</lemma>" becomes
            // declaration plus DTD, then "<morphology ...>", the fragment, and "</morphology>".
            String morphDocXml = morphDocDefXml + morphDocMorphStartXml + xmlString + morphDocMorphEndXml;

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

    /**
     * Declares the morphology vocabulary inline. A lemma must carry form and lang, a variant must
     * carry form, and analysis and token elements are empty.
     */
    private static String getDonatusMorphDocDefXml() {

        String defXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\n"
                + "<!DOCTYPE morphology [" + "\n"
                + "<!ELEMENT morphology (lemma*, context-form*)>" + "\n"
                + "<!ELEMENT lemma (definition?, variant*)>" + "\n"
                + "<!ELEMENT context-form (tokens, analysis)>" + "\n"
                + "<!ELEMENT definition (#PCDATA)>" + "\n"
                + "<!ELEMENT variant (analysis)*>" + "\n"
                + "<!ELEMENT analysis EMPTY>" + "\n"
                + "<!ELEMENT tokens (token+)>" + "\n"
                + "<!ELEMENT token EMPTY>" + "\n"
                + "<!ATTLIST morphology" + "\n"
                + "   xmlns           CDATA           #FIXED \"http://archimedes.fas.harvard.edu/ns/morphology/3\"" + "\n"
                + "   xmlns:xlink     CDATA           #FIXED \"http://www.w3.org/1999/xlink\">" + "\n"
                + "<!ATTLIST lemma" + "\n"
                + "   form            CDATA           #REQUIRED" + "\n"
                + "   lang            CDATA           #REQUIRED>" + "\n"
                + "<!ATTLIST definition" + "\n"
                + "   lang            CDATA           #IMPLIED>" + "\n"
                + "<!ATTLIST variant" + "\n"
                + "   form            CDATA           #REQUIRED" + "\n"
                + "   modified        (y|n)           #IMPLIED>" + "\n"
                + "<!ATTLIST analysis" + "\n"
                + "   desc            CDATA           #IMPLIED" + "\n"
                + "   xlink:href      CDATA           #IMPLIED" + "\n"
                + "   xlink:type      (simple)        #FIXED \"simple\"" + "\n"
                + "   form            CDATA           #IMPLIED" + "\n"
                + "   id              ID              #IMPLIED>" + "\n"
                + "<!ATTLIST context-form" + "\n"
                + "   lang            CDATA           #REQUIRED" + "\n"
                + "   xlink:href      CDATA           #REQUIRED" + "\n"
                + "   xlink:type      (simple)        #FIXED \"simple\">" + "\n"
                + "<!ATTLIST token" + "\n"
                + "   form            CDATA           #REQUIRED" + "\n"
                + "   count           CDATA           #REQUIRED>" + "\n"
                + "]>" + "\n";

        return defXml;
    }
}

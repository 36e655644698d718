/*
 * Gives read access to lexicon entries stored in Berkeley DB databases, one per lexicon, through a
 * lazily created shared instance. On first use the instance opens the environment under the data
 * directory and every lexicon listed by Lexica. readEntry then looks keys up by exact match.
 * getLexEntryKeys and hasLexEntryKey combine those lookups with lemma data from MorphologyCache to
 * find which keys of a word form have entries. The main method times a sample read and closes all
 * databases and the environment.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.lex.db;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.lt.general.Transcoder;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.app.Lexica;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.app.Lexicon;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.app.LexiconEntry;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Lemma;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.MorphologyCache;
import de.velnevio.mpiwg.berlin.mpdl.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

public class LexHandler {
	private static LexHandler instance = null;
	private static String MPDL_DATA_DIR = MpdlConstants.MPDL_EXIST_DATA_DIR;   	
	/**
	 * Directory of the lexicon environment, under the general MPDL data directory.
	 */
	private static String DB_DIR_LEXICA = MPDL_DATA_DIR + "/dataBerkeleyDB/pollux";
	
	private DbEnvLex dbEnvLexica;	
	private Date beginOfOperation;	
	private Date endOfOperation;
		
	/**
	 * singleton
	 * @return
	 */
	public static LexHandler getInstance() throws ApplicationException {
		// The first call builds the instance and opens all lexicon databases before handing it
		// out; later calls return the same object.
		if (instance == null) {
			instance = new LexHandler();
			instance.initReadOnly();			
		}
		return instance;
	}	
	
	
	/**
	 * Gets the lexicon entry keys for a given form name and language.
	 * If "normalize" is true, the lemmas are included
	 * @param formName
	 * @param language
	 * @param normalize
	 * @return
	 * @throws ApplicationException
	 */
	public ArrayList<String>getLexEntryKeys(String formName, String language, boolean normalize) throws ApplicationException{
		ArrayList<String> lexEntryKeys = new ArrayList();
		MorphologyCache morphologyCache = MorphologyCache.getInstance();
		ArrayList<Lemma> formLemmas = morphologyCache.getLemmasByFormName(language, formName, normalize);

		// Once any key is found to have an entry, this flag stays true, and every later lemma name
		// that differs from the form name is added without its own lookup.
		boolean hasLexEntry = false;
		hasLexEntry = hasLexEntryKey(formName, language);    			
		if(hasLexEntry == true){
			lexEntryKeys.add(formName);        			
		}
		
		// Example: form "amavit" with lemma "amo" in Latin. If "amavit" has no entry but "amo"
		// does, the check on "amo" sets the flag and the result is ["amo"]. If "amavit" also has
		// one, the result is ["amavit", "amo"].
		if(formLemmas != null){	
			for(int j=0; j<formLemmas.size(); j++){
				Lemma l = formLemmas.get(j);
				String lName = l.getLemmaName();
				if(hasLexEntry == false){
					hasLexEntry = hasLexEntryKey(lName, language);   				
				}				
				if(language.equals("de") || language.equals("fr") || language.equals("nl")){
					lexEntryKeys.add(lName);
				}
				if(lName.equals(formName) == false && hasLexEntry == true){
					lexEntryKeys.add(lName);	
				}
			}
		}
		// Callers get null, not an empty list, when neither the form nor any of its lemmas has an
		// entry.
		if(lexEntryKeys.isEmpty()){
			return null;
		}
		return lexEntryKeys;
	}
	
	
	/**
	 * Gets the lemmas with their forms for the lemma names (separated by blanks) of a query; the
	 * type is "lemma". A normalization containing "norm" normalizes each name first; "none" and
	 * "reg" look the names up as they are.
	 * @param query
	 * @param type
	 * @param language
	 * @param normalization
	 * @return
	 * @throws ApplicationException
	 */
	public ArrayList<Lemma> getLemmas(String query, String type, String language, String normalization) throws ApplicationException{
		ArrayList<Lemma> lemmas = new ArrayList<Lemma>();
		boolean normalize = normalization != null && normalization.contains("norm");
		MorphologyCache morphologyCache = MorphologyCache.getInstance();
		// Names are split on runs of whitespace after trimming. Names with no lemma in the cache
		// are skipped, so the result can be shorter than the query.
		String[] words = query.trim().split("\\s+");
		for(int i=0; i<words.length; i++){
			Lemma lemma = morphologyCache.getLemma(language, words[i], normalize);
			if(lemma != null){
				lemmas.add(lemma);
			}
		}
		return lemmas;
	}
	
	
	/**
	 * Checks, if there are lexical entries fitting the given key and language
	 * @param formName
	 * @param language
	 * @return
	 * @throws ApplicationException
	 */
	public boolean hasLexEntryKey(String formName, String language) throws ApplicationException{
		boolean hasLexEntry = false;
			
		// Chinese is answered true without any database lookup.
		if(language.equals("zh") == true){
			return true;
		}else{
			ArrayList<Lexicon> statLexicons = Lexica.getInstance().getLexicons(language);		
			if(statLexicons != null){
		    	// Stops at the first lexicon of the language that holds the key; returns false if
		    	// none does or if the language has no lexicons.
		    	for(int i=0; i<statLexicons.size(); i++){
		    		Lexicon lexicon = statLexicons.get(i).clone();

		    		LexiconEntry lexEntry = readEntry(lexicon.getName(), formName);    		
		    		if(lexEntry != null){
		    			return true;
		    		}    	
		    	}
		    }
		}
		return hasLexEntry;
	}
	
	
	/**
	 * Gets the text content of the lexical entry, fitting the given key (form name)
	 * in the given lexicon.
	 * @param lexiconName
	 * @param formName
	 * @return
	 * @throws ApplicationException
	 */
	public LexiconEntry readEntry(String lexiconName, String formName) throws ApplicationException{
		LexiconEntry retLexEntry = null;
		try{	
			String dbFoundValueStr = null;
	    	String keyStr = formName;
	      	// Keys and values are stored as UTF-8 bytes, and the lookup is an exact key match, so
	      	// formName must match the stored key byte for byte.
	      	DatabaseEntry dbEntryKey = new DatabaseEntry(keyStr.getBytes("utf-8"));
			// The lexicon must have been opened in initReadOnly.
			Database lexDB = dbEnvLexica.getLexiconDB(lexiconName);
			Cursor cursor = lexDB.openCursor(null, null); 
			DatabaseEntry foundValue = new DatabaseEntry(); 
     
			OperationStatus operationStatus = cursor.getSearchKey(dbEntryKey, foundValue, LockMode.DEFAULT);
			if (operationStatus == OperationStatus.SUCCESS) {
				byte []foundValueBytes = foundValue.getData();						
				dbFoundValueStr = new String(foundValueBytes, "utf-8");
			}				
			// The cursor is closed before the entry is built; an absent key leaves the value null
			// and the method returns null.
			cursor.close();

			if(dbFoundValueStr != null){
					retLexEntry = new LexiconEntry(lexiconName, formName, dbFoundValueStr);
			}
		}catch(DatabaseException dbe){
			throw new ApplicationException(dbe);       	
		}catch(UnsupportedEncodingException uee){
			throw new ApplicationException(uee);       	
 		}
		return retLexEntry;
	}


	/**
	 * Converts an input string from one encoding into another.
	 * @param fromEncoding
	 * @param toEncoding
	 * @param inputStr
	 * @return
	 * @throws ApplicationException
	 */
	public String transcode(String fromEncoding, String toEncoding, String inputStr) throws ApplicationException{
		String encodedStr = null;		
		Transcoder transcoder = Transcoder.getInstance();
		
		// Only these four direction pairs are handled; any other pair returns null.
		if(fromEncoding.equals("buckwalter") == true && toEncoding.equals("unicode") == true){
			encodedStr = transcoder.transcodeFromBuckwalter2Unicode(inputStr);
		}else if(fromEncoding.equals("betacode") == true && toEncoding.equals("unicode") == true){
			encodedStr = transcoder.transcodeFromBetaCode2Unicode(inputStr);
		}else if(fromEncoding.equals("unicode") == true && toEncoding.equals("betacode") == true){
			encodedStr = transcoder.transcodeFromUnicode2BetaCode(inputStr);
		}else if(fromEncoding.equals("unicode") == true && toEncoding.equals("buckwalter") == true){
			encodedStr = transcoder.transcodeFromUnicode2Buckwalter(inputStr);
		}
		return encodedStr;
	}


/**
 * Times one sample read: the instance is created, two entries are read, all databases and the
 * environment are closed, and the elapsed seconds are printed.
 */
public static void main(String[] args) throws ApplicationException{ 		 
	    LexHandler.getInstance();       
	    instance.beginOperation();
	    System.out.print("Start ...");
		instance.readSampleData();
	    instance.end();
	    instance.endOperation();

	    Double elapsedTime = (new Util()).getSecondWithMillisecondsBetween(instance.beginOfOperation, instance.endOfOperation);
	    System.out.println("End.");
	    System.out.println("Needed time: " + elapsedTime + " seconds");        
   }

   private void initReadOnly() throws ApplicationException {
      dbEnvLexica = new DbEnvLex();
      dbEnvLexica.setDataDir(DB_DIR_LEXICA);
      dbEnvLexica.initReadOnly();
      
      // Opens a database for every lexicon Lexica knows, across all languages, so readEntry can
      // find each one by name.
      ArrayList<Lexicon> lexicons =  Lexica.getInstance().getLexicons();
      
      for(int i=0; i<lexicons.size(); i++){
    	  Lexicon lexicon = lexicons.get(i);    	  
    	  String lexiconName = lexicon.getName();
    	  dbEnvLexica.openDatabase(lexiconName);    	  
      }
   }

 
  /**
    * for testing with sample data
    */
   private void readSampleData() throws ApplicationException {
	  String autenriethEntry = readEntry("autenrieth", "au)to/s").getContent();
      String lsEntry = readEntry("ls", "laudabilis").getContent();
      
      
      System.out.println("Autenrieth: autos: " + autenriethEntry);
      System.out.println("Lewis & Short: Laudabilis: " + lsEntry);
   }  
   
   /**
    * Closes each lexicon database before the environment, the order DbEnvLex.close depends on.
    */
   private void end() throws ApplicationException {
	  ArrayList<Lexicon> lexicons =  Lexica.getInstance().getLexicons();
      for(int i=0; i<lexicons.size(); i++){
    	  Lexicon lexicon = lexicons.get(i);
    	  String lexiconName = lexicon.getName();
    	  dbEnvLexica.closeDatabase(lexiconName);
      }        
      dbEnvLexica.close();      
   }
   
 
   private void beginOperation() {
      beginOfOperation = new Date();
   }


   private void endOperation() {
      endOfOperation = new Date();
   }
}

/*
 * Loads morphological forms and lemmas from XML files into a Berkeley DB store through a
 * DBMorphHandler. getInstance builds the single instance and starts the handler on the donatus
 * database directory. main then opens the databases, runs the handler's delete step, parses each
 * input file in a fixed order and prints the handler's size before closing. For each file a SAX
 * parser passes events to a DBMorphWriterContentHandler, which writes every form element into the
 * shared handler. getInstance must run before the other steps, because writeMorphData and main
 * reach the object only through the static instance field.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.morph.db;

import org.apache.xerces.parsers.SAXParser;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Form;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Lemma;
import de.velnevio.mpiwg.berlin.mpdl.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Read the XML forms with lemmas and write them to different BerkeleyDB databases.
 */
public class DBMorphWriter
{
	/**
	 * Set on the first getInstance call and returned unchanged by every later call; writeMorphData
	 * calls write through this field rather than through this.
	 */
	private static DBMorphWriter instance = null;
	
	private static String MPDL_DATA_DIR = MpdlConstants.MPDL_DATA_DIR; 
	
	/**
	 * Database directory handed to DBMorphHandler in init, for example "<data
	 * dir>/dataBerkeleyDB/donatus".
	 */
	private static String DB_DIR_DONATUS = MPDL_DATA_DIR + "/dataBerkeleyDB/donatus";
	
	/**
	 * Folder holding the XML input files that writeMorphData reads.
	 */
	private static String DATA_FILES_DIR = MPDL_DATA_DIR + "/dataFiles"; 

	private DBMorphHandler dbMorphHandler;
	
	private Date beginOfOperation;
	
	private Date endOfOperation;
	
	/**
	 * Creates and initialises the instance on the first call only, so the handler is started once
	 * for the whole run.
	 */
	public static DBMorphWriter getInstance() throws ApplicationException
    {
        if (instance == null) 
        {
            instance = new DBMorphWriter();
            instance.init();
        }
        return instance;        
    }
	
	/**
	 * Init this class.
	 * 
	 * @throws ApplicationException
	 */
	private void init() throws ApplicationException
	{
		// The handler is built and started here, before main calls openDatabases through
		// openMorphData.
		this.dbMorphHandler = new DBMorphHandler(DB_DIR_DONATUS);
		this.dbMorphHandler.start();
	}
	
	private void openMorphData() throws ApplicationException
	{
		this.dbMorphHandler.openDatabases();
	}
	
	private void deleteMorphData() throws ApplicationException
	{
		this.dbMorphHandler.deleteMorphData();
	}
	
	/**
	 * Write the data to different lexica.
	 * 
	 * @throws ApplicationException
	 */
	private void writeMorphData() throws ApplicationException
	{
		
		// Files are loaded one after another in this order. A missing file is only reported and
		// skipped, but a parse or I/O failure throws out of this method and the files after it are
		// not loaded.
		String inputFileNameLatin = DATA_FILES_DIR + "/" + "perseus-latin-forms.xml";
		instance.write(inputFileNameLatin);
		
		String inputFileNameGreek = DATA_FILES_DIR + "/" + "perseus-greek-forms.xml";
		instance.write(inputFileNameGreek);
		
		String inputFileNameArabic = DATA_FILES_DIR + "/" + "perseus-arabic-forms.xml";
		instance.write(inputFileNameArabic);
		
		String inputFileNameDutch = DATA_FILES_DIR + "/" + "celex-dutch-forms.xml";
		instance.write(inputFileNameDutch);
		
		String inputFileNameGerman = DATA_FILES_DIR + "/" + "celex-german-forms.xml";
		instance.write(inputFileNameGerman);
		
		String inputFileNameEnglish = DATA_FILES_DIR + "/" + "celex-english-forms.xml";
		instance.write(inputFileNameEnglish);		
		
		String inputFileNameFrench = DATA_FILES_DIR + "/" + "lexique-french-forms.xml";
		instance.write(inputFileNameFrench);				
		
		String inputFileNameItalian = DATA_FILES_DIR + "/" + "donatus-italian-forms.xml";
		instance.write(inputFileNameItalian);	
			
		// write the donatus supplements
		String[] languages = {"ar", "de", "en", "el", "fr", "it", "la"};

		// Builds one supplement name per language code, for example "la" gives DATA_FILES_DIR +
		// "/donatus-sup-la-forms.xml".
		for (int i = 0; i < languages.length; i++)
		{
			String language = languages[i];
			String inputFileNameDonatusSup = DATA_FILES_DIR + "/" + "donatus-sup-" + language + "-forms.xml";
			
			instance.write(inputFileNameDonatusSup);
		}
		
		String[] donatusAdditionalSups = {"cache-la", "cache-el", "cache-it"};

		for (int i = 0; i < donatusAdditionalSups.length; i++)
		{
			String donatusAdditionalSupName = donatusAdditionalSups[i];
			// These names live in a subfolder, for example "cache-el" gives DATA_FILES_DIR +
			// "/donatusAdditionalSup/donatus-sup-cache-el.xml".
			String inputFileNameDonatusAddSup = DATA_FILES_DIR + "/donatusAdditionalSup" + "/" + "donatus-sup-" + donatusAdditionalSupName + ".xml";
			
			instance.write(inputFileNameDonatusAddSup);
		}
	}
	
	private void write(String inputFileName) throws ApplicationException
	{
		// A path that does not exist prints a message and returns without an exception, so the
		// caller moves on to the next file.
		File inputFile = new File(inputFileName);

		if (!inputFile.exists())
		{
			System.out.println("Input file: " + inputFile.getAbsolutePath() + " does not exist.");
			
			return;
		}

		// A new content handler for each file, so its per-document state starts empty. It writes
		// every form to the shared dbMorphHandler as the parser reaches that form's end tag.
		DBMorphWriterContentHandler morphContentHandler = new DBMorphWriterContentHandler(dbMorphHandler);
		InputStream inputStream = null;
			
		try
		{
			// Uses the Xerces parser class of xercesImpl directly, so the features below are set on
			// that reader.
			XMLReader xmlParser = new SAXParser();
			// do not resolve external entities
			xmlParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlParser.setContentHandler(morphContentHandler);
			
			inputStream = new FileInputStream(inputFile);
		    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
				
			InputSource input = new InputSource(bufferedInputStream);
				
			// Parsing drives all the writes through the content handler. A SAXException from the
			// handler is wrapped below as an ApplicationException.
			xmlParser.parse(input);
				
			bufferedInputStream.close();
		}
		catch (SAXException e)
		{
			throw new ApplicationException(e);
		}
		catch (IOException e)
		{
			throw new ApplicationException(e);
		}				
		finally
		{
			// a failed parse skips the close above
			try
			{
				if (inputStream != null)
					inputStream.close();
			}
			catch (IOException e) {}
		}
	}	

	/**
	 * @throws ApplicationException 
	 * 
	 */
	private long getSize() throws ApplicationException
	{
		// Returned to main, which prints it as the form count. main reads it before end() closes
		// the databases.
		return dbMorphHandler.getSize();
	}		
	
	/**
	 * Add sample data to the DB.
	 * 
	 * @throws ApplicationException
	 */
	private void addSampleData() throws ApplicationException
	{
		// One lemma with two forms. Only f1 gets a form-to-lemma entry, while both forms get a
		// lemma-to-form entry.
		Lemma l1 = new Lemma("perseus", "la", "abrogo");
		
		Form f1 = new Form("perseus", "la", "abrogare");
		Form f2 = new Form("perseus", "la", "abroges");

		dbMorphHandler.writeFormLemma(f1, l1);
		dbMorphHandler.writeLemmaForm(l1, f1);
		dbMorphHandler.writeLemmaForm(l1, f2);
	}

	/**
	 * Read sample data from the DB.
	 * 
	 * @throws ApplicationException
	 */
	private void readSampleData() throws ApplicationException
	{
		// Looks up the forms stored for the Latin lemma "abrogo", the lemma that addSampleData
		// writes.
		ArrayList<Form> forms = dbMorphHandler.readForms("la", "abrogo");
		
		System.out.println("Forms: " + forms);
	}
	
	/**
	 * Delete sample data from the DB.
	 * 
	 * @throws ApplicationException
	 */
	private void deleteSampleData() throws ApplicationException
	{
		Lemma l1 = new Lemma("perseus", "la", "abrogo");
		
		Form f1 = new Form("perseus", "la", "abrogare");
		Form f2 = new Form("perseus", "la", "abroges");
		
		// Removes the same lemma and the two forms that addSampleData writes.
		dbMorphHandler.deleteLemma(l1);
		dbMorphHandler.deleteForm(f1);
		dbMorphHandler.deleteForm(f2);
	}	
	
	/**
	 * End the database.
	 * 
	 * @throws ApplicationException
	 */
	private void end() throws ApplicationException
	{
		this.dbMorphHandler.closeDatabases();
	}
	
	/**
	 * Remember the begin of the operation.
	 */
	private void beginOperation()
	{
		// Read by main together with endOfOperation to work out the elapsed time.
		this.beginOfOperation = new Date();
	}
	
	/**
	 * Remember the end of the operation.
	 */
	private void endOperation()
	{
		this.endOfOperation = new Date();
	}

	/**
	 * This method is only for testing the application.
	 * 
	 * @throws ApplicationException
	 */
	public static void main(String[] args) throws ApplicationException
	{
		// Opens the databases, writes the forms files anew, prints the form count and closes them
		// again. The elapsed time runs from beginOperation to endOperation, in seconds.
		DBMorphWriter.getInstance();
		DBMorphWriter.instance.beginOperation();
		
		System.out.println("Start ...");

		DBMorphWriter.instance.openMorphData();
		
		// Runs after openMorphData has opened the databases and before the input files are
		// written.
		DBMorphWriter.instance.deleteMorphData();
		DBMorphWriter.instance.writeMorphData();
		
		long size = DBMorphWriter.instance.getSize();
		System.out.println("Count forms: " + size);
		
		DBMorphWriter.instance.end();
		
		DBMorphWriter.instance.endOperation();
		// Seconds between the two stored timestamps, including the milliseconds part, as a Double.
		Double elapsedTime = new Util().getSecondWithMillisecondsBetween(
				DBMorphWriter.instance.beginOfOperation, DBMorphWriter.instance.endOfOperation);
		System.out.println("End.");
		System.out.println("Needed time: " + elapsedTime + " seconds");
	}
}

package de.velnevio.mpiwg.berlin.mpdl.lt.doc;

import org.apache.xerces.parsers.SAXParser;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.util.FilenameFilterExtension;
import de.velnevio.mpiwg.berlin.mpdl.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Manager class to handle the transcoding and normalization of the Archimedes documents
 * 
 */
public class ArchimedesDocManager {
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ArchimedesDocManager instance;           // the only instance of a this class

	private static String MPDL_DOC_DIR = MpdlConstants.MPDL_DOC_DIR;
	/**
	 * Input for language "la" is read from MPDL_DOC_DIR/documents/archimedes/la. The output goes
	 * to MPDL_DOC_DIR/documentsTranscodedToUnicode/archimedes/la under the same file name.
	 */
	private static String ARCH_DOC_DIR = MPDL_DOC_DIR + "/documents/archimedes";
	private static String ARCH_DOC_OUT_DIR = MPDL_DOC_DIR + "/documentsTranscodedToUnicode/archimedes";
	
	private ArchimedesDocContentHandler archimedesDocContentHandler; 
	private ArchimedesDocForeignLangContentHandler archimedesDocForeignLangContentHandler; 
	private Date beginOfOperation;
	private Date endOfOperation;
	
	/**
	 * Returns the single(Singleton) instance of this class.
	 * @return
	 */
	public static ArchimedesDocManager getInstance() throws ApplicationException {
		if (instance == null) {
			instance = new ArchimedesDocManager();
		}
		return instance;
	}
	
	/**
	 * The Main method to transcode the documents.
	 * 
	 * @param args    no parameters
	 * @throws ApplicationException
	 */
	public static void main(String[] args) throws ApplicationException {
		ArchimedesDocManager batch = ArchimedesDocManager.getInstance();

		batch.beginOperation();
		System.out.print("Start ...");
		
		String inputDirGreek = ARCH_DOC_DIR + "/" + "el";
		String outputDirGreek = ARCH_DOC_OUT_DIR + "/" + "el";
		
		String inputDirArabic = ARCH_DOC_DIR + "/" + "ar";
		String outputDirArabic = ARCH_DOC_OUT_DIR + "/" + "ar";
		
		// This run transcodes only the foreign Greek passages in the en, fr, it and la documents.
		batch.transcodeForeignLangFiles();

		batch.end();
		batch.endOperation();
		
		// The time measured covers everything between beginOperation and endOperation, including
		// end().
		Double elapsedTime = new Util().getSecondWithMillisecondsBetween(batch.beginOfOperation, batch.endOfOperation);

		System.out.println("End.");
		System.out.println("Needed time: " + elapsedTime + " seconds");
	}
	
	/**
	 * Transcodes all xml files in a directory from one encoding to another. <br>
	 * Please note: the methods doesn't work recursively. All files from the subdirs are ignored.
	 * 
	 * @param language        the language of the documents
	 * @param fromEncoding    the encoding of the text in the input documents
	 * @param toEncoding      the encoding to which the text is transcoded
	 * @param inputDirName    the name of the input directory
	 * @param outputDirName   the name of the output directory
	 * @throws ApplicationException
	 */
	private void transcodeDirectory(String language, String fromEncoding, 
			                        String toEncoding, String inputDirName, 
			                        String outputDirName) throws ApplicationException {
		File inputDir = new File(inputDirName);
		FilenameFilter filter = new FilenameFilterExtension("xml");
		// The input directory must exist and be readable. Otherwise listFiles returns null, and
		// only files ending in "xml" are taken. Subdirectories are not visited.
		File[] files = inputDir.listFiles(filter);
		for (int i = 0; i < files.length; i++) {
			File inputFile = files[i];
			String outputFileName = inputFile.getName();
			// Output keeps the input file name, so an existing file of that name is overwritten.
			File outputFile = new File(outputDirName + "/" + outputFileName);
			File outputDir = new File(outputFile.getParent());
			if (!outputDir.exists()) {
				// Creates any missing parent directories before the handler opens the file.
				outputDir.mkdirs();
			}
			transcodeFile(language, fromEncoding, toEncoding, inputFile, outputFile);
		}
	}
	
	/**
	 * Transcodes foreign greek text in the documents of the languages "en", "fr", "it", "la".
	 *   
	 * @throws ApplicationException
	 */
	private void transcodeForeignLangFiles() throws ApplicationException {
		// Each language needs its own subdirectory under ARCH_DOC_DIR, because its listFiles
		// result is not checked for null.
		String[] languages = {"en", "fr", "it", "la"};
		
		for (int i = 0; i < languages.length; i++) {
			String language = languages[i];
			File inputDir = new File(ARCH_DOC_DIR + "/" + language);
			String outputDirName = ARCH_DOC_OUT_DIR + "/" + language;
			
			FilenameFilter filter = new FilenameFilterExtension("xml");
			File[] files = inputDir.listFiles(filter);
			for (int j = 0; j < files.length; j++) {
				File inputFile = files[j];
				String outputFileName = inputFile.getName();
				File outputFile = new File(outputDirName + "/" + outputFileName);
				File outputDir = new File(outputFile.getParent());
				if (!outputDir.exists()) {
					outputDir.mkdirs();
				}
				transcodeForeignLangFile(inputFile, outputFile);
			}
		}
	}
	/**
	 * Transcodes a file from one encoding to another.                           
	 * 
	 * @param language         the language of the document
	 * @param fromEncoding     the encoding of the text in the input file
	 * @param toEncoding       the encoding to which the text is transcoded
	 * @param inputFile        input file
	 * @param outputFile       output file
	 * @throws ApplicationException
	 */
	private void transcodeFile (String language, String fromEncoding, 
			                    String toEncoding, File inputFile, 
			                    File outputFile) throws ApplicationException {
		// A new handler per file, because it keeps the output stream and element state.
		archimedesDocContentHandler = new ArchimedesDocContentHandler(language, fromEncoding, toEncoding, 
																	  outputFile);
		InputStream inputStream = null;
		try {
			// This uses the Xerces parser of xercesImpl, not the public factory.
			XMLReader xmlParser = new SAXParser();
			// do not resolve external general entities
			xmlParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlParser.setContentHandler(archimedesDocContentHandler);
			
			// read input file
			inputStream = new FileInputStream(inputFile);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			InputSource input = new InputSource(bufferedInputStream);
			
			// The handler opens the output in startDocument and closes it in endDocument. A parse
			// error ends the parse before endDocument is reached: the finally block closes both files.
			xmlParser.parse(input);
			bufferedInputStream.close();
		} catch (SAXException e) {
			throw new ApplicationException (e);
		} catch (IOException e) {
			throw new ApplicationException (e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				archimedesDocContentHandler.endDocument();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Transcodes foreign greek elements in a file and sets their language attribute "greek" to "grc".
	 *                    
	 * 
	 * @param inputFile        input file
	 * @param outputFile       output file
	 * @throws ApplicationException
	 */
	private void transcodeForeignLangFile (File inputFile, 
			                               File outputFile) throws ApplicationException {
		// A fresh handler per file, because its foreign flag and output stream must not carry over
		// between files.
		archimedesDocForeignLangContentHandler = new ArchimedesDocForeignLangContentHandler(outputFile);
		InputStream inputStream = null;
		try {
			XMLReader xmlParser = new SAXParser();
			// do not resolve external general entities
			xmlParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlParser.setContentHandler(archimedesDocForeignLangContentHandler);
			
			// read input file
			inputStream = new FileInputStream(inputFile);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			InputSource input = new InputSource(bufferedInputStream);
			
			// The output is opened at startDocument and closed at endDocument of this parse, or by
			// the finally block if the parse fails.
			xmlParser.parse(input);
			bufferedInputStream.close();
		} catch (SAXException e) {
			throw new ApplicationException (e);
		} catch (IOException e) {
			throw new ApplicationException (e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				archimedesDocForeignLangContentHandler.endDocument();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Finishes the batch run; currently does nothing.
	 */
	private void end() throws ApplicationException {
		
	}
	
	/**
	 * Starts the time record to messure the used time. 
	 */
	private void beginOperation() {
		beginOfOperation = new Date();
		
	}
	
	/**
	 * Ends the time record to know how much time was used. 
	 */
	private void endOperation() {
		endOfOperation = new Date();
	}
}

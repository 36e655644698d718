package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.lang;

import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlMorphAnalyzer;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 
 * An English analyzer with a default morphological analyzer.
 *
 */
public class MpdlAnalyzerEN extends MpdlMorphAnalyzer {

	/**
	 * Passed to setLanguage after super() in every constructor, so the parent's setup runs before
	 * the language is set.
	 */
	private static String LANGUAGE = "en";

	/**
	* Standard ctr. with basic stop filter
	*/
	public MpdlAnalyzerEN() {
		super();
		// Language is set after the parent constructor in each overload.
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerEN(String[] stopwords) {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerEN(Hashtable stopwords) {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

	/**
	 * Standard ctr. with specific stop filter
	 */
	public MpdlAnalyzerEN(File stopwords) throws IOException {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

}

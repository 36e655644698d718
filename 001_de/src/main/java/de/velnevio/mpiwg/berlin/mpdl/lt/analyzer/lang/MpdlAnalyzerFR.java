package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.lang;

import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlMorphAnalyzer;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A French analyzer with a default morphological analyzer.
 *
 */
public class MpdlAnalyzerFR extends MpdlMorphAnalyzer {

	/**
	 * Passed to setLanguage after super() in every constructor, so the parent's setup runs before
	 * the language is set.
	 */
	private static String LANGUAGE = "fr";

	/**
	* Standard ctr. with basic stop filter
	*/
	public MpdlAnalyzerFR() {
		super();
		// Language is set after the parent constructor in each overload.
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerFR(String[] stopwords) {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerFR(Hashtable stopwords) {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerFR(File stopwords) throws IOException {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

}

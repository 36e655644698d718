package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.lang;

import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlMorphAnalyzer;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A Dutch analyzer with a default morphological analyser.
 *
 */
public class MpdlAnalyzerNL extends MpdlMorphAnalyzer {

	/**
	 * Passed to setLanguage after super() in every constructor, so the parent's setup runs before
	 * the language is set.
	 */
	private static String LANGUAGE = "nl";

	/**
	* Standard ctr. with basic stop filter
	*/
	public MpdlAnalyzerNL() {
		super();
		// Language is set after the parent constructor in each overload.
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerNL(String[] stopwords) {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerNL(Hashtable stopwords) {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerNL(File stopwords) throws IOException {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

}

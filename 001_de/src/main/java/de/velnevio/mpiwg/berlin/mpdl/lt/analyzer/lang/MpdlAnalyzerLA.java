package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.lang;

import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlMorphAnalyzer;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A Latin analyzer with a default morphological analyser.
 *
 */
public class MpdlAnalyzerLA extends MpdlMorphAnalyzer {

	/**
	 * Passed to setLanguage after super() in every constructor, so the parent's setup runs before
	 * the language is set.
	 */
	private static String LANGUAGE = "la";

	/**
	* Standard ctr. with basic stop filter
	*/
	public MpdlAnalyzerLA() {
		super();
		// Language is set after the parent constructor in each overload.
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerLA(String[] stopwords) {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerLA(Hashtable stopwords) {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerLA(File stopwords) throws IOException {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

}

package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.lang;

import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlMorphAnalyzer;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * An Italian analyzer with a default morphological analyser.
 *
 */
public class MpdlAnalyzerIT extends MpdlMorphAnalyzer {

	/**
	 * Passed to setLanguage after super() in every constructor, so the parent's setup runs before
	 * the language is set.
	 */
	private static String LANGUAGE = "it";

	/**
	* Standard ctr. with basic stop filter
	*/
	public MpdlAnalyzerIT() {
		super();
		// Language is set after the parent constructor in each overload.
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerIT(String[] stopwords) {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerIT(Hashtable stopwords) {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerIT(File stopwords) throws IOException {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

}

package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.lang;

import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlMorphAnalyzer;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A chinese analyzer with a default morphological analyser.
 *
 */
public class MpdlAnalyzerZH extends MpdlMorphAnalyzer {

	/**
	 * This value is the code MpdlTokenizer checks to switch to its per-character Chinese
	 * tokenizing.
	 */
	private static String LANGUAGE = "zh";

	/**
	* Standard ctr. with basic stop filter
	*/
	public MpdlAnalyzerZH() {
		super();
		// Language is set after the parent constructor in each overload.
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerZH(String[] stopwords) {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerZH(Hashtable stopwords) {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

	/**
	* Standard ctr. with specific stop filter
	*/
	public MpdlAnalyzerZH(File stopwords) throws IOException {
		super(stopwords);
		setLanguage(LANGUAGE);
	}

}

/*
 * Lucene analyzer whose chain is tokenize, standard filter, lowercase, remove stop words, then
 * DonatusStemFilter. The filter receives this analyzer to read its language, along with the
 * exclusion set. The stop set is fixed by the constructor: from the default language's built-in
 * list, an array, Hashtable keys, or a word file. getToken runs the same chain without stemming
 * and returns the plain terms.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.analysis;

import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusConstants;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WordlistLoader;
import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * Analyzer that tokenizes, lowercases, removes stop words and stems terms
 * with the Donatus stemmer.
 */
public class DonatusAnalyzer extends Analyzer {
	
	/**
	 * setLanguage changes only this value; the stop set chosen at construction is not rebuilt.
	 */
	protected String language = DonatusConstants.DEFAULT_LANGUAGE;
	protected Set stopSet = new HashSet();
	/**
	 * Stays empty unless a setStemExclusionTable overload is called. It is read when tokenStream
	 * builds a filter, so it must be set before that call.
	 */
	protected Set exclusionSet = new HashSet();
	
	/**
	 * Builds an analyzer with the stop words of the default language.
	 */
	
	public DonatusAnalyzer() {
		// Field initializers run before this body, so language already holds the default here.
		String[] stopwords = getStopWords(language);
		this.stopSet = StopFilter.makeStopSet(stopwords);
	}
	
	public DonatusAnalyzer(String[] stopwords) {
		stopSet = StopFilter.makeStopSet(stopwords);
	}

	public DonatusAnalyzer(Hashtable stopwords) {
		// Only the keys become stop words; the values are ignored.
		this.stopSet = new HashSet(stopwords.keySet());
	}

	public DonatusAnalyzer(File stopwords) throws IOException {
		stopSet = WordlistLoader.getWordSet(stopwords);
	}

	public String getLanguage() {
		return language;
	}
	
	protected void setLanguage(String lang) {
		this.language = lang;
	}

	/**
	 * Returns the built-in stop words for the given language, or an empty array.
	 */
	public String[] getStopWords(String language) {
		
		// A null or unlisted code, such as "it", returns this empty array, which makes an empty
		// stop set.
		String[] stopwords = new String[0];
		
		if (language != null) {
			if (language.equals("en")) {
				stopwords = StandardAnalyzer.STOP_WORDS;
			} else if (language.equals("br")) {
				stopwords = BrazilianAnalyzer.BRAZILIAN_STOP_WORDS;
			} else if (language.equals("cz")) {
				stopwords = CzechAnalyzer.CZECH_STOP_WORDS;
			} else if (language.equals("de")) {	
				stopwords = GermanAnalyzer.GERMAN_STOP_WORDS;
			} else if (language.equals("fr")) {
				stopwords = FrenchAnalyzer.FRENCH_STOP_WORDS;
			} else if (language.equals("nl")) {
				stopwords = DutchAnalyzer.DUTCH_STOP_WORDS;
			}
		}
		return stopwords;
	}	
	
	/**
	 * Builds an exclusionlist from an array of Strings.
	 */
	public void setStemExclusionTable(String[] exclusionlist) {
		// Each overload replaces the whole set and affects only token streams created afterwards.
		exclusionSet = StopFilter.makeStopSet(exclusionlist);
	}

	/**
	 * Builds an exclusionlist from a Hashtable.
	 */
	public void setStemExclusionTable(Hashtable exclusionlist) {
		exclusionSet = new HashSet(exclusionlist.keySet());
	}

	/**
	 * Builds an exclusionlist from the words contained in the given file.
	 */
	public void setStemExclusionTable(File exclusionlist) throws IOException {
		exclusionSet = WordlistLoader.getWordSet(exclusionlist);
	}

	/**
	 * Creates a TokenStream which tokenizes all the text in the provided Reader.
	 * 
	 */
	public TokenStream tokenStream(String fieldName, Reader reader) {
		TokenStream result = new StandardTokenizer(reader);
		result = new StandardFilter(result);
		// Lowercasing must come before the stop filter, because the set compares exact strings:
		// "The" would otherwise pass. Stop filtering before stemming keeps stop words out of the
		// stemmer and its cache.
		result = new LowerCaseFilter(result);
		result = new StopFilter(result, stopSet);
		// The filter copies the analyzer's language once, here at construction.
		result = new DonatusStemFilter(this, result, exclusionSet);
		return result;
	}
	
	public ArrayList<String> getToken(String inputString) {
		ArrayList<String> tokens = new ArrayList<String>();
		
		try {
			Reader reader = new StringReader(inputString);
			TokenStream result = new StandardTokenizer(reader);
			result = new StandardFilter(result);
			result = new LowerCaseFilter(result);
			result = new StopFilter(result, stopSet);
			
			// In this token API, next() returns null at the end of the stream.
			Token t = result.next();
			while (t != null) {
				// The term buffer can be longer than the term, so only the first termLength
				// characters are used.
				String currentToken = new String(t.termBuffer(), 0, t.termLength());
				tokens.add(currentToken);
				t = result.next();
			}
		} catch (IOException e) {
			// On an IOException, the tokens collected so far are still returned.
			e.printStackTrace();
		}
		
		return tokens;
	}

}

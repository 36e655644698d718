package de.velnevio.mpiwg.berlin.mpdl.lt.doc.regularization;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlTokenizerAnalyzer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.lucene.analysis.Token;

/**
 * Regularizations of the documents: original spellings and their regularized (normalized) forms.
 * They are read per language from REG_DIR/regularizations-<language>.txt, one "orig<TAB>norm" a
 * line (lines without a tab are skipped); a language without such a file has none.
 */
public class RegularizationManager {
	private static RegularizationManager instance = null;
	private static String REG_DIR = MpdlConstants.MPDL_EXIST_DATA_DIR + "/dataFiles/regularizations";

	/**
	 * Both maps are keyed by language. A language is present once load has run for it, with empty
	 * maps if it has no file.
	 */
	private HashMap<String, HashMap<String, String>> regNormsByOrig = new HashMap<String, HashMap<String, String>>();
	private HashMap<String, HashMap<String, ArrayList<String>>> regOrigsByNorm = new HashMap<String, HashMap<String, ArrayList<String>>>();

	/**
	 * singleton
	 * @return
	 */
	public static RegularizationManager getInstance() throws ApplicationException {
		if (instance == null) {
			instance = new RegularizationManager();
		}
		return instance;
	}

	/**
	 * Gets the original spellings whose regularized form is one of the terms of a Lucene query
	 * string. The terms are normalized as the index normalizes them; the operators AND, OR and NOT
	 * are no terms.
	 * @param language
	 * @param luceneQueryString
	 * @return the original spellings, in the order of the query terms (empty if none)
	 * @throws ApplicationException
	 */
	public synchronized ArrayList<String> getRegOrigsByNormLuceneQueryString(String language, String luceneQueryString) throws ApplicationException {
		ArrayList<String> regOrigs = new ArrayList<String>();
		load(language);
		HashMap<String, ArrayList<String>> origsByNorm = regOrigsByNorm.get(language);
		// Operators become blanks so they do not turn into terms. \b keeps words such as ORDER
		// whole, and lowercase "and", "or", "not" stay terms.
		String queryStr = luceneQueryString.replaceAll("\\b(AND|OR|NOT)\\b", " ");
		ArrayList<String> terms = getTerms(language, queryStr);
		for (int i = 0; i < terms.size(); i++) {
			ArrayList<String> origs = origsByNorm.get(terms.get(i));
			if (origs != null)
				regOrigs.addAll(origs);
		}
		return regOrigs;
	}

	/**
	 * Gets the regularized form of an original spelling.
	 * @param language
	 * @param orig the original spelling (exactly as in the text)
	 * @return the regularized form, or null if the original has none
	 * @throws ApplicationException
	 */
	public synchronized String getRegNormByOrig(String language, String orig) throws ApplicationException {
		load(language);
		// load puts a map for every language it is asked for, so the outer get gives no null here.
		return regNormsByOrig.get(language).get(orig);
	}

	private void load(String language) throws ApplicationException {
		// Each language is read from disk only once. Later calls use the maps already built.
		if (regNormsByOrig.containsKey(language))
			return;
		HashMap<String, String> normsByOrig = new HashMap<String, String>();
		HashMap<String, ArrayList<String>> origsByNorm = new HashMap<String, ArrayList<String>>();
		File regFile = new File(REG_DIR + "/regularizations-" + language + ".txt");
		if (regFile.exists()) {
			try {
				List<String> lines = Files.readAllLines(regFile.toPath(), StandardCharsets.UTF_8);
				for (int i = 0; i < lines.size(); i++) {
					// Only the first two tab-separated fields count.
					String[] origNorm = lines.get(i).split("\t");
					if (origNorm.length < 2)
						continue;
					String orig = origNorm[0].trim();
					String norm = origNorm[1].trim();
					// A later line with the same orig replaces the earlier norm.
					normsByOrig.put(orig, norm);
					// The reverse map is keyed by the norm's terms joined with blanks, not by the
					// norm itself. That way a query term, which goes through the same getTerms,
					// meets the same key for a one-word norm.
					String normKey = String.join(" ", getTerms(language, norm));
					ArrayList<String> origs = origsByNorm.get(normKey);
					if (origs == null) {
						origs = new ArrayList<String>();
						origsByNorm.put(normKey, origs);
					}
					// Several origs can share one norm key. They are kept in file order.
					origs.add(orig);
				}
			} catch (IOException e) {
				throw new ApplicationException(e);
			}
		}
		regNormsByOrig.put(language, normsByOrig);
		regOrigsByNorm.put(language, origsByNorm);
	}

	/**
	 * The terms of a string as the index sees them: tokenized, normalized and lowercased.
	 */
	private ArrayList<String> getTerms(String language, String str) throws ApplicationException {
		ArrayList<String> terms = new ArrayList<String>();
		ArrayList<Token> tokens = new MpdlTokenizerAnalyzer(language).getToken(str);
		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			terms.add(new String(t.termBuffer(), 0, t.termLength()));
		}
		return terms;
	}

}

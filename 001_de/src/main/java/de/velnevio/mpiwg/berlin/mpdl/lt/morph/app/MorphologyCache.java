package de.velnevio.mpiwg.berlin.mpdl.lt.morph.app;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlNormalizer;
import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlTokenizerAnalyzer;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.db.DBMorphHandler;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.lucene.analysis.Token;

/**
 * Looks up the lemmas of forms and the forms of lemmas in the morphology store that DBMorphWriter
 * writes (MPDL_EXIST_DATA_DIR/dataBerkeleyDB/donatus). Looked up forms are kept in memory, up to
 * MORPHOLOGY_CACHE_SIZE of them.
 */
public class MorphologyCache {
	private static MorphologyCache instance = null;
	private DBMorphHandler dbMorphHandler;
	/**
	 * "language###formName" to the lemmas of the form, each with its forms
	 */
	private Hashtable<String, ArrayList<Lemma>> formsLemmas = new Hashtable<String, ArrayList<Lemma>>();

	/**
	 * singleton
	 * @return
	 */
	public static synchronized MorphologyCache getInstance() throws ApplicationException {
		if (instance == null) {
			MorphologyCache morphologyCache = new MorphologyCache();
			morphologyCache.init();
			instance = morphologyCache;
		}
		return instance;
	}

	private void init() throws ApplicationException {
		dbMorphHandler = new DBMorphHandler(MpdlConstants.MPDL_EXIST_DATA_DIR + "/dataBerkeleyDB/donatus");
		dbMorphHandler.start();
		dbMorphHandler.openDatabases();
	}

	/**
	 * Gets the lemmas (with all their forms) of a form; if "normalize" is true, the form is
	 * normalized first. Never null.
	 * @param language
	 * @param formName
	 * @param normalize
	 * @return
	 * @throws ApplicationException
	 */
	public ArrayList<Lemma> getLemmasByFormName(String language, String formName, boolean normalize) throws ApplicationException {
		String name = formName;
		if (normalize) {
			name = new MpdlNormalizer(language).normalize(formName);
		}
		String key = language + "###" + name;
		ArrayList<Lemma> lemmas = formsLemmas.get(key);
		if (lemmas == null) {
			lemmas = dbMorphHandler.readLemmas(language, name);
			for (int i = 0; i < lemmas.size(); i++) {
				Lemma lemma = lemmas.get(i);
				lemma.setForms(dbMorphHandler.readForms(language, lemma.getLemmaName()));
			}
			if (formsLemmas.size() >= MpdlConstants.MORPHOLOGY_CACHE_SIZE) {
				formsLemmas.clear();
			}
			formsLemmas.put(key, lemmas);
		}
		return new ArrayList<Lemma>(lemmas);
	}

	/**
	 * Gets all forms of all lemmas of the words of a lucene query (operators AND, OR, NOT are no
	 * words); each form name once. Never null.
	 * @param language
	 * @param luceneQuery
	 * @param normalize
	 * @return
	 * @throws ApplicationException
	 */
	public ArrayList<Form> getFormsByLuceneQuery(String language, String luceneQuery, boolean normalize) throws ApplicationException {
		ArrayList<Form> forms = new ArrayList<Form>();
		Hashtable<String, Form> formNames = new Hashtable<String, Form>();
		String queryWords = luceneQuery.replaceAll("\\b(AND|OR|NOT)\\b", " ");
		ArrayList<Token> tokens = new MpdlTokenizerAnalyzer((MpdlNormalizer) null, language).getToken(queryWords);
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			String term = new String(token.termBuffer(), 0, token.termLength());
			ArrayList<Lemma> lemmas = getLemmasByFormName(language, term, normalize);
			for (int j = 0; j < lemmas.size(); j++) {
				ArrayList<Form> lemmaForms = lemmas.get(j).getFormsList();
				for (int k = 0; k < lemmaForms.size(); k++) {
					Form form = lemmaForms.get(k);
					if (formNames.get(form.getFormName()) == null) {
						formNames.put(form.getFormName(), form);
						forms.add(form);
					}
				}
			}
		}
		return forms;
	}

}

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
		// Synchronized so the databases are opened only once. instance is set only after init
		// succeeds, so a failed init leaves it null and the next call tries again.
		if (instance == null) {
			MorphologyCache morphologyCache = new MorphologyCache();
			morphologyCache.init();
			instance = morphologyCache;
		}
		return instance;
	}

	private void init() throws ApplicationException {
		// The same directory that DBMorphWriter writes; start creates it if it is missing.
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
		// Built from the normalized name, so inputs that normalize alike share one cache entry.
		String key = language + "###" + name;
		ArrayList<Lemma> lemmas = formsLemmas.get(key);
		if (lemmas == null) {
			// readLemmas gives lemmas without forms; each gets its forms here, so a cached entry
			// is complete. An empty result is cached too, so an unknown form is not read again
			// until the cache is cleared.
			lemmas = dbMorphHandler.readLemmas(language, name);
			for (int i = 0; i < lemmas.size(); i++) {
				Lemma lemma = lemmas.get(i);
				lemma.setForms(dbMorphHandler.readForms(language, lemma.getLemmaName()));
			}
			// Not least-recently-used: when full, the whole cache is dropped and then the new
			// entry goes in, so it never holds more than MORPHOLOGY_CACHE_SIZE keys.
			if (formsLemmas.size() >= MpdlConstants.MORPHOLOGY_CACHE_SIZE) {
				formsLemmas.clear();
			}
			formsLemmas.put(key, lemmas);
		}
		// A copy of the list, so callers cannot change the cached one; the Lemma objects in it are
		// shared.
		return new ArrayList<Lemma>(lemmas);
	}

	/**
	 * Gets the lemma (with all its forms) of a lemma name; if "normalize" is true, the name is
	 * normalized first. Null if the store has no forms of it.
	 * @param language
	 * @param lemmaName
	 * @param normalize
	 * @return
	 * @throws ApplicationException
	 */
	public Lemma getLemma(String language, String lemmaName, boolean normalize) throws ApplicationException {
		String name = lemmaName;
		if (normalize) {
			name = new MpdlNormalizer(language).normalize(lemmaName);
		}
		// Read from the store on every call; lemmas found by name are not cached.
		ArrayList<Form> forms = dbMorphHandler.readForms(language, name);
		if (forms.isEmpty()) {
			return null;
		}
		Lemma lemma = new Lemma();
		// forms is not empty here; the provider is taken from its first form.
		lemma.setProvider(forms.get(0).getProvider());
		lemma.setLanguage(language);
		lemma.setLemmaName(name);
		lemma.setForms(forms);
		return lemma;
	}

	/**
	 * Gets the lemmas (with all their forms) of the words of a lucene query (operators AND, OR,
	 * NOT are no words); each lemma once. Never null.
	 * @param language
	 * @param luceneQuery
	 * @param normalize
	 * @return
	 * @throws ApplicationException
	 */
	public ArrayList<Lemma> getLemmasByLuceneQuery(String language, String luceneQuery, boolean normalize) throws ApplicationException {
		ArrayList<Lemma> lemmas = new ArrayList<Lemma>();
		Hashtable<String, Lemma> lemmaNames = new Hashtable<String, Lemma>();
		// The word boundaries keep words that only contain an operator, e.g. "ANDREW", whole. Only
		// uppercase operators are removed.
		String queryWords = luceneQuery.replaceAll("\\b(AND|OR|NOT)\\b", " ");
		ArrayList<Token> tokens = new MpdlTokenizerAnalyzer(null, language).getToken(queryWords);
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			String term = new String(token.termBuffer(), 0, token.termLength());
			ArrayList<Lemma> termLemmas = getLemmasByFormName(language, term, normalize);
			for (int j = 0; j < termLemmas.size(); j++) {
				Lemma lemma = termLemmas.get(j);
				// Deduplicated by lemma name; the first occurrence is kept, so the order follows
				// the query.
				if (lemmaNames.get(lemma.getLemmaName()) == null) {
					lemmaNames.put(lemma.getLemmaName(), lemma);
					lemmas.add(lemma);
				}
			}
		}
		return lemmas;
	}

	/**
	 * Gets all forms of all lemmas of the words of a lucene query; each form name once. Never
	 * null.
	 * @param language
	 * @param luceneQuery
	 * @param normalize
	 * @return
	 * @throws ApplicationException
	 */
	public ArrayList<Form> getFormsByLuceneQuery(String language, String luceneQuery, boolean normalize) throws ApplicationException {
		ArrayList<Form> forms = new ArrayList<Form>();
		Hashtable<String, Form> formNames = new Hashtable<String, Form>();
		ArrayList<Lemma> lemmas = getLemmasByLuceneQuery(language, luceneQuery, normalize);
		for (int i = 0; i < lemmas.size(); i++) {
			ArrayList<Form> lemmaForms = lemmas.get(i).getFormsList();
			for (int j = 0; j < lemmaForms.size(); j++) {
				Form form = lemmaForms.get(j);
				// Deduplicated by form name only: a name that occurs under two lemmas appears
				// once, as the first lemma's Form.
				if (formNames.get(form.getFormName()) == null) {
					formNames.put(form.getFormName(), form);
					forms.add(form);
				}
			}
		}
		return forms;
	}

}

/*
 * Maps a term to a base form for one language. It first looks up the lowercased term as a variant
 * in the shared DonatusCache and takes that lemma's form. When the lookup finds nothing, it falls
 * back to a Snowball stemmer for the language. In document mode, a useful Snowball result is
 * written back to the cache as a TYPE_SNOWBALL variant. The language is set through setLanguage,
 * for example by DonatusStemFilter.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.analysis;

import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusCache;
import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusConstants;
import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusLemma;
import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;

import org.apache.log4j.Logger;

public class DonatusStemmer {
	
	/**
	 * Codes without a Snowball stemmer below leave terms unchanged.
	 */
	private String language = DonatusConstants.DEFAULT_LANGUAGE;
	
	protected void setLanguage(String language) {
		this.language = language;
	}
	
	protected String stem(String term) {

		String stem = null;
		
		// Both cache lookup and Snowball operate on the lowercased term, whatever the caller
		// passed.
		term = term.toLowerCase();
		
		DonatusLemma donatusLemma = null;
		
		try {
			DonatusCache donatusCache = DonatusCache.getInstance();
			// A failed lookup is silently ignored: donatusLemma stays null and stemming falls back
			// to Snowball.
			donatusLemma = donatusCache.getLemmaByVariantForm(language, term);
		}
		catch (ApplicationException e) {
		}
		
		// adopt the lemma form from the cache
		if (donatusLemma != null) {
			// If the cached lemma has a null form, stem stays null and Snowball still runs.
			stem = donatusLemma.getForm();
		}
		
		// in case we haven't found anything use snowball lemmatization
		if (stem == null) {
			// The result is never null, since every branch of stemBySnowball assigns a value. Only
			// results that differ from the term and have more than two characters are cached. For
			// English, "running" gives "run" (three characters), which is stored; an unsupported
			// language returns the term itself, so nothing is stored.
			stem = stemBySnowball(term, language);

			// only keep real stems longer than two characters
			if (!stem.equals(term) && stem.length() > 2) {
				
				// in case of the "document" mode insert the related variant to the cache
				try {
					DonatusCache donatusCache = DonatusCache.getInstance();
					if (donatusCache.getMode() == DonatusCache.DOCUMENT_MODE) {
						// The stem is passed as the lemma form and the original lowercased term as
						// its variant.
						donatusCache.addVariant(language, stem, DonatusConstants.TYPE_SNOWBALL, term);
					}
				}
				catch (ApplicationException e) {
					// A failed insert is only logged; the computed stem is still returned.
					Logger
							.getLogger(DonatusStemmer.class)
							.warn(
									"DonatusCache: an exception was caught while indexing a document: "
											+ e.getMessage(), e);
				}	
			}
		}
		
		return stem;
	}
	
	/**
	 * Selects a Snowball stemmer by exact language code and creates a new one on every call. These
	 * codes differ from the stop-word languages in DonatusAnalyzer: "br" and "cz" have stop lists
	 * but no stemmer here.
	 */
	private String stemBySnowball(String term, String language) {
		
		String stem = null;
		
		if (language.equals("de")) {
			net.sf.snowball.ext.GermanStemmer stemmer = new net.sf.snowball.ext.GermanStemmer();
			// The required order is setCurrent, then stem, then getCurrent, which reads the
			// rewritten word.
			stemmer.setCurrent(term);
			stemmer.stem();
			stem = stemmer.getCurrent();
		}
		else if (language.equals("en")) {
			net.sf.snowball.ext.EnglishStemmer stemmer = new net.sf.snowball.ext.EnglishStemmer();
			stemmer.setCurrent(term);
			stemmer.stem();
			stem = stemmer.getCurrent();
		}
		else if (language.equals("nl")) {
			net.sf.snowball.ext.DutchStemmer stemmer = new net.sf.snowball.ext.DutchStemmer();
			stemmer.setCurrent(term);
			stemmer.stem();
			stem = stemmer.getCurrent();
		}
		else if (language.equals("fi")) {
			net.sf.snowball.ext.FinnishStemmer stemmer = new net.sf.snowball.ext.FinnishStemmer();
			stemmer.setCurrent(term);
			stemmer.stem();
			stem = stemmer.getCurrent();
		}
		else if (language.equals("fr")) {
			net.sf.snowball.ext.FrenchStemmer stemmer = new net.sf.snowball.ext.FrenchStemmer();
			stemmer.setCurrent(term);
			stemmer.stem();
			stem = stemmer.getCurrent();
		}
		else if (language.equals("it")) {
			net.sf.snowball.ext.ItalianStemmer stemmer = new net.sf.snowball.ext.ItalianStemmer();
			stemmer.setCurrent(term);
			stemmer.stem();
			stem = stemmer.getCurrent();
		}
		else if (language.equals("no")) {
			net.sf.snowball.ext.NorwegianStemmer stemmer = new net.sf.snowball.ext.NorwegianStemmer();
			stemmer.setCurrent(term);
			stemmer.stem();
			stem = stemmer.getCurrent();
		}
		else if (language.equals("pt")) {
			net.sf.snowball.ext.PortugueseStemmer stemmer = new net.sf.snowball.ext.PortugueseStemmer();
			stemmer.setCurrent(term);
			stemmer.stem();
			stem = stemmer.getCurrent();
		}
		else if (language.equals("ru")) {
			net.sf.snowball.ext.RussianStemmer stemmer = new net.sf.snowball.ext.RussianStemmer();
			stemmer.setCurrent(term);
			stemmer.stem();
			stem = stemmer.getCurrent();
		}
		else if (language.equals("es")) {
			net.sf.snowball.ext.SpanishStemmer stemmer = new net.sf.snowball.ext.SpanishStemmer();
			stemmer.setCurrent(term);
			stemmer.stem();
			stem = stemmer.getCurrent();
		}
		else if (language.equals("sv")) {
			net.sf.snowball.ext.SwedishStemmer stemmer = new net.sf.snowball.ext.SwedishStemmer();
			stemmer.setCurrent(term);
			stemmer.stem();
			stem = stemmer.getCurrent();
		}
		else {
			// Any other code returns the term unchanged.
			stem = term;
		}
		
		
		return stem;
	}

}

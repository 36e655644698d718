/*
 * Turns a term into the names of its lemmas, looked up in the shared MorphologyCache singleton for
 * the language set through setLanguage. MpdlStemFilter's analyzer-taking constructor sets that
 * language, and the filter calls stem for each token that is not in its exclusion set. stem
 * lowercases the term and passes through terms with the "lemmalemma" prefix; otherwise it returns
 * one lemma name, or several joined with "+++". A second path, stemBySnowball, picks a Snowball
 * stemmer by language code.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Lemma;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.MorphologyCache;

import java.io.IOException;
import java.util.ArrayList;

import net.sf.snowball.ext.DutchStemmer;
import net.sf.snowball.ext.EnglishStemmer;
import net.sf.snowball.ext.FinnishStemmer;
import net.sf.snowball.ext.FrenchStemmer;
import net.sf.snowball.ext.GermanStemmer;
import net.sf.snowball.ext.ItalianStemmer;
import net.sf.snowball.ext.NorwegianStemmer;
import net.sf.snowball.ext.PortugueseStemmer;
import net.sf.snowball.ext.RussianStemmer;
import net.sf.snowball.ext.SpanishStemmer;
import net.sf.snowball.ext.SwedishStemmer;

/** A Stemmer that looks up the lemmas of a term in the morphology cache.
 */
public class MpdlStemmer {

    /**
     * Defaults to MpdlConstants.DEFAULT_LANGUAGE, "en", until setLanguage replaces it; stem reads
     * it on every call.
     */
    private String  language   = MpdlConstants.DEFAULT_LANGUAGE;
    
    protected void setLanguage(String language){
        this.language=language;
    }
    
    /**
     * Returns one lemma name, or all lemma names joined with a "+++" prefix each, for example
     * "+++be+++being". If the lookup finds nothing, it returns the lowercased term; a failing lookup
     * throws an IOException.
     */
    protected String stem(String term) throws IOException {
        // Stays null unless the cache returns at least one lemma; at the end a null is replaced by
        // the lowercased term.
        String stem = null;
        // terms starting with "lemmalemma" are returned unchanged
        term=term.toLowerCase();
        
        // The check runs on the lowercased term, so "LemmaLemmaX" matches too and comes back as
        // "lemmalemmax".
        if (term.startsWith("lemmalemma")) {
            return term;
        }
        ArrayList<Lemma> lemmas= null;
        
        // A failing cache is wrapped because MpdlStemFilter.next() may only throw IOException.
        try {
            // The cache is fetched on each call rather than held in a field.
            MorphologyCache morphologyCache = MorphologyCache.getInstance();
            lemmas = morphologyCache.getLemmasByFormName(language,term,false);
          
        }catch (ApplicationException e){
            throw new IOException(e);
        }
        
        // A null result and an empty list are both treated as no match.
        if ((lemmas!=null)&&(!lemmas.isEmpty())){
                // A single lemma is returned bare, with no "+++" prefix: a list holding only "go"
                // gives "go".
                if (lemmas.size()==1){
                    Lemma lemma = lemmas.get(0);
                    stem=lemma.getLemmaName();
                } else {
                    // several lemmas are joined, each prefixed with "+++"
                    stem="";
                    // Lemma names keep the order of the cache's list; with three lemmas, the
                    // result has three "+++" markers and begins with one.
                    for (int i=0; i< lemmas.size(); i++){
                        Lemma lemma = lemmas.get(i);
                        String lemmaName=lemma.getLemmaName();
                        stem+="+++"+lemmaName;
                   }
                }
        }
        if (stem==null) {
            stem=term;
        }
        return stem;
    }
    
    /**
     * Calls the Snowball stemmer for the given language.
     */
    private String stemBySnowball(String term, String language) {
        // Each branch builds a fresh stemmer, loads the term, runs it and reads the result back,
        // so no stemmer state carries over between calls.
        String stem = null;

        // German
        if (language.equals("de")) {
            GermanStemmer stemmer = new GermanStemmer();
            stemmer.setCurrent(term);
            stemmer.stem();
            stem=stemmer.getCurrent();
        }
        // English
        else if (language.equals("en")) {
            EnglishStemmer stemmer = new EnglishStemmer();
            stemmer.setCurrent(term);
            stemmer.stem();
            stem=stemmer.getCurrent();
        }
        // Dutch
        else if (language.equals("nl")) {
            DutchStemmer stemmer = new DutchStemmer();
            stemmer.setCurrent(term);
            stemmer.stem();
            stem=stemmer.getCurrent();
        }
        // Finnish
        else if (language.equals("fi")) {
            FinnishStemmer stemmer = new FinnishStemmer();
            stemmer.setCurrent(term);
            stemmer.stem();
            stem=stemmer.getCurrent();
        }

        // French
        else if (language.equals("fr")) {
            FrenchStemmer stemmer = new FrenchStemmer();
            stemmer.setCurrent(term);
            stemmer.stem();
            stem=stemmer.getCurrent();
        }

        // Italian
        else if (language.equals("it")) {
            ItalianStemmer stemmer = new ItalianStemmer();
            stemmer.setCurrent(term);
            stemmer.stem();
            stem=stemmer.getCurrent();
        }
        // Norwegian
        else if (language.equals("no")) {
            NorwegianStemmer stemmer = new NorwegianStemmer();
            stemmer.setCurrent(term);
            stemmer.stem();
            stem=stemmer.getCurrent();
        }
        // Portuguese
        else if (language.equals("pt")) {
            PortugueseStemmer stemmer = new PortugueseStemmer();
            stemmer.setCurrent(term);
            stemmer.stem();
            stem=stemmer.getCurrent();
        }
        // Russian
        else if (language.equals("ru")) {
            RussianStemmer stemmer = new RussianStemmer();
            stemmer.setCurrent(term);
            stemmer.stem();
            stem=stemmer.getCurrent();
        }
        // Spanish
        else if (language.equals("es")) {
            SpanishStemmer stemmer = new SpanishStemmer();
            stemmer.setCurrent(term);
            stemmer.stem();
            stem=stemmer.getCurrent();
        }
        // Swedish
        else if (language.equals("sv")) {
            SwedishStemmer stemmer = new SwedishStemmer();
            stemmer.setCurrent(term);
            stemmer.stem();
            stem=stemmer.getCurrent();
        } else {
            stem=term;
        }
        return stem;
    }
    
}

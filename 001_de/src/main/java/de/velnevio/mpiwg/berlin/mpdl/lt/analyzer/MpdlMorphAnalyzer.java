package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer;

import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;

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

/**
 * An Analyzer for MPDL texts.
 * <p>
 * An Analyzer is a Lucene Factory to provide streams of tokens etc. This
 * Analyzer injects the {@link MpdlStemFilter} into the token stream.
 */
public class MpdlMorphAnalyzer extends Analyzer {

    protected String  language   = MpdlConstants.DEFAULT_LANGUAGE;

    /**
     * Contains the stopwords used with the StopFilter.
     */
    protected Set     stopSet    = new HashSet();

    /**
     * Set by the no-argument constructor: stopSet then holds the default stop words of language
     * and follows setLanguage.
     */
    private boolean defaultStopSet = false;

    /**
     * Contains words that should be indexed but not stemmed.
     */
    protected Set exclusionSet = new HashSet();

	/**
	 * Builds an analyzer with the default stop words of its language.
	 */
	public MpdlMorphAnalyzer()  {
	    String[] stopWords = getStopWords(language);  
	    stopSet = StopFilter.makeStopSet(stopWords);
	    defaultStopSet = true;
	}
    /**
     * Builds an analyzer with the given stop words.
     */
    public MpdlMorphAnalyzer(String[] stopwords) {
        stopSet = StopFilter.makeStopSet(stopwords);
    }

    /**
     * Builds an analyzer with the given stop words.
     */
    public MpdlMorphAnalyzer(Hashtable stopwords) {
        // Only the keys become stop words; the values are ignored.
        stopSet = new HashSet(stopwords.keySet());
    }

    /**
     * Builds an analyzer with the given stop words.
     */
    public MpdlMorphAnalyzer(File stopwords) throws IOException {
        stopSet = WordlistLoader.getWordSet(stopwords);
    }
    
    public String getLanguage(){
        return this.language;
    }
    
    protected void setLanguage(String lang){
        this.language=lang;
        if (defaultStopSet)
            stopSet = StopFilter.makeStopSet(getStopWords(lang));
    }

    /**
     * Builds a list of default stop words for the given language.
     */
    public String[] getStopWords(String language) {
        // A null or unlisted language gives an empty array, so StopFilter then removes nothing.
        String[] stopwords = new String[0];
        if (language != null) {
            if (language.equals("en"))
                stopwords = StandardAnalyzer.STOP_WORDS;
            else
            if (language.equals("br"))
                stopwords = BrazilianAnalyzer.BRAZILIAN_STOP_WORDS;
            else
            if (language.equals("cz"))
                stopwords = CzechAnalyzer.CZECH_STOP_WORDS;
            else
            if (language.equals("de"))
                stopwords = GermanAnalyzer.GERMAN_STOP_WORDS;
            else
            if (language.equals("fr"))
                stopwords = FrenchAnalyzer.FRENCH_STOP_WORDS;
            else
            if (language.equals("nl"))
                stopwords = DutchAnalyzer.DUTCH_STOP_WORDS;
        }
        return stopwords;
    }

    /**
     * Set an alternative exclusion list for this indexer.
     */
    public void setStemExclusionTable(String[] exclusionlist) {
        exclusionSet = StopFilter.makeStopSet(exclusionlist);
    }

    /**
     * Set an alternative exclusion list for this indexer.
     */
    public void setStemExclusionTable(Hashtable exclusionlist) {
        exclusionSet = new HashSet(exclusionlist.keySet());
    }

    /**
     * Set an alternative exclusion list for this indexer.
     */
    public void setStemExclusionTable(File exclusionlist) throws IOException {
        exclusionSet = WordlistLoader.getWordSet(exclusionlist);
    }

    /**
     * Creates a TokenStream which tokenizes all the text in the provided
     * Reader.
     * 
     * @return A TokenStream build from a MpdlTokenizer filtered with
     *         MpdlFilter, LowerCaseFilter, StopFilter and MpdlStemFilter.
     */
    public TokenStream tokenStream(String fieldName, Reader reader) {
	    // The order matters. Lowercasing runs before StopFilter, so stop words and exclusion
	    // entries match only in lowercase. Stop words are removed before the stem step, so they
	    // are never looked up in the morphology cache.
	    MpdlNormalizer mpdlNormalizer = new MpdlNormalizer(language);
	    TokenStream result = new MpdlTokenizer(reader, language, mpdlNormalizer);
	    result = new MpdlFilter(result);                 // filter special terms
	    result = new LowerCaseFilter(result);            // lower case
	    result = new StopFilter(result, stopSet);       // filter stop words
	    result = new MpdlStemFilter(this, result, exclusionSet);
	    return result;
	}
    
    /**
     * Uses the same chain as tokenStream but without the stem step, and returns plain term
     * strings. On IOException the trace is printed and the tokens gathered so far are returned.
     */
    public ArrayList<String> getToken(String inputString) {
        ArrayList<String> token = new ArrayList<String>();
        try {
            Reader reader = new StringReader(inputString);
            MpdlNormalizer mpdlNormalizer = new MpdlNormalizer(language);
            TokenStream result = new MpdlTokenizer(reader, language, mpdlNormalizer);
            result = new MpdlFilter(result);                 // filter special terms
            result = new LowerCaseFilter(result);            // lower case
            result = new StopFilter(result, stopSet);       // filter stop words
            Token t = result.next();
            while(t != null) {
                // Copies only termLength characters, because the buffer can be longer than the
                // term, for example after MpdlFilter shortens it.
                String currentToken = new String(t.termBuffer(), 0, t.termLength());
                token.add(currentToken);
                t = result.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return token;
    }

}

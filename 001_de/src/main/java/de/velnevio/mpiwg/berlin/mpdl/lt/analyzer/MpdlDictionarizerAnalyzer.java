package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
 * An Analyzer for MPDL texts.
 * <p>
 * An Analyzer is a Lucene Factory to provide streams of tokens etc.
 */
public class MpdlDictionarizerAnalyzer extends Analyzer {

    protected String  language   = MpdlConstants.DEFAULT_LANGUAGE;

	/**
	 * constructor
	 * @param language the language of the text to dictionairize.
	 */
	public MpdlDictionarizerAnalyzer(String language) {
	    this.language = language;
	}

	/**
	 * @param fieldName the name of the field
	 * @param reader the input data
	 * @return stream of dictionarized tokens
	 */
	public TokenStream tokenStream(String fieldName, Reader reader) {
	    // Unlike MpdlMorphAnalyzer, this chain has no stop-word or stem step, so every token that
	    // MpdlFilter passes through is kept.
	    MpdlNormalizer mpdlNormalizer = new MpdlNormalizer(language);
	    TokenStream result = new MpdlTokenizer(reader, language, mpdlNormalizer);
	    result = new MpdlFilter(result);                 // filter special terms
	    result = new LowerCaseFilter(result);            // lower case
	    return result;
	}
	
	/**
	 * Runs the same chain as tokenStream on a string and collects every token. Empty input gives
	 * an empty list, and null input throws NullPointerException from StringReader.
	 */
	public ArrayList<Token> getToken(String inputString)  throws ApplicationException {
	    ArrayList<Token> token = new ArrayList<Token>();
	    try {
	        Reader reader = new StringReader(inputString);
	        MpdlNormalizer mpdlNormalizer = new MpdlNormalizer(language);
	        TokenStream result = new MpdlTokenizer(reader, language, mpdlNormalizer);
	        result = new MpdlFilter(result);                 // filter special terms
	        result = new LowerCaseFilter(result);            // lower case
	        Token t = result.next();
	        while(t != null) {
	            token.add(t);
	            t = result.next();
	        }
	    } catch (IOException e) {
	        throw new ApplicationException(e);
	    }
	    return token;
	}
}

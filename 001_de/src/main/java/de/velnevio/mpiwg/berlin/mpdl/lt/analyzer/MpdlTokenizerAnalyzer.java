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
 * 
 * The MpdlTokenizerAnalyzer: tokenizes, normalizes and lowercases text of a language.
 *
 */
public class MpdlTokenizerAnalyzer extends Analyzer {

	/**
	 * Only this analyzer's language decides whether the tokenizer takes the Chinese path.
	 */
	protected String language = MpdlConstants.DEFAULT_LANGUAGE;

	protected MpdlNormalizer normalizer = null;

	private boolean regWithoutSemicolon = false;

	/**
	 * Ctr. with language.
	 *
	 * @param language
	 */
	public MpdlTokenizerAnalyzer(String language) {
		super();
		this.language = language;
		// Each such analyzer builds its own normalizer for the language given.
		this.normalizer = new MpdlNormalizer(language);
	}

	/**
	 * Ctr. with normalizer and language.
	 *
	 * @param normalizer
	 * @param language
	 */
	public MpdlTokenizerAnalyzer(MpdlNormalizer normalizer, String language) {
		super();
		this.language = language;
		this.normalizer = normalizer;
	}

	/**
	 * Handle ';' as a regular character.
	 *
	 * @param regWithoutSemicolon
	 */
	public void setRegWithoutSemicolon(boolean regWithoutSemicolon) {
		this.regWithoutSemicolon = regWithoutSemicolon;
	}

	/**
	 * Handle ';' as a regular character.
	 *
	 * @return whether ';' is handled as a regular character
	 */
	public boolean isRegWithoutSemicolon() {
		return regWithoutSemicolon;
	}

	/**
	 * 
	 *
	 * @see org.apache.lucene.analysis.Analyzer#tokenStream(java.lang.String, java.io.Reader)
	 */
	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		// A new tokenizer is built for each call, because the tokenizer keeps read state between
		// tokens.
		MpdlTokenizer tokenizer =  new MpdlTokenizer(reader, language, normalizer);
		tokenizer.setRegWithoutSemicolon(regWithoutSemicolon);
		TokenStream result = tokenizer;	
		result = new  MpdlFilter(result);
		// Lowercasing comes last, so MpdlFilter sees the case the normalizer produced.
		result = new LowerCaseFilter(result);
		return result;
	}

	/**
	 *
	 *
	 * @return An ArrayList of lucene Token objects generated from the given string.
	 * @see org.apache.lucene.analysis.Analyzer#tokenStream(java.lang.String, java.io.Reader)
	 */
	public ArrayList<Token> getToken(String inputString) throws ApplicationException {
		// Empty input gives an empty list, not null.
		ArrayList<Token> token = new ArrayList<Token>();
		try {
			Reader reader = new StringReader(inputString);
			MpdlTokenizer tokenizer =  new MpdlTokenizer(reader, language, normalizer);
			tokenizer.setRegWithoutSemicolon(regWithoutSemicolon);
			TokenStream result = tokenizer;	
			result = new  MpdlFilter(result);
			result = new LowerCaseFilter(result);
			// next() returns null at end of input, which stops the loop.
			for (Token t = result.next(); t != null; t = result.next()) {
				token.add(t);
			}

		} catch (IOException e) {
			// Read errors and normalizer failures, both arriving as IOException, become
			// ApplicationException.
			throw new ApplicationException(e);
		}	  
		return token;
	}

}

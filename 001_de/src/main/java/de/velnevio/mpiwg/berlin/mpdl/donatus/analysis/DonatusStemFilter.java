package de.velnevio.mpiwg.berlin.mpdl.donatus.analysis;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Token filter that replaces each term by its Donatus lemma or Snowball stem,
 * leaving terms from the exclusion set unchanged.
 */
public final class DonatusStemFilter extends TokenFilter {
	private DonatusAnalyzer analyzer;
	private Token token = null;
	private DonatusStemmer stemmer = null;
	private Set exclusionSet = null;

	/**
	 * With this constructor the exclusion set stays null, meaning nothing is excluded, and the
	 * stemmer keeps its default language.
	 */
	public DonatusStemFilter(TokenStream in) {
		super(in);
		stemmer = new DonatusStemmer();
	}
	
	public DonatusStemFilter(DonatusAnalyzer analyzer, TokenStream in, Set exclusionSet) {
		this(in);
		this.analyzer = analyzer;
		this.exclusionSet = exclusionSet;
		// The language is copied once. Later changes on the analyzer do not reach this filter.
		stemmer.setLanguage(analyzer.getLanguage());
	}

	/**
	 * Returns the next token with its term replaced by the related lemma or stem.
	 */
	public final Token next() throws IOException {
		if ((token = input.next()) == null) {
			return null;
		}
		else {
			// Check the exclusion table.
			if (exclusionSet != null && exclusionSet.contains(token.termText())) {
				return token;
			}
			else {
				String s = stemmer.stem(token.termText());
				// If not stemmed, don't waste the time creating a new token.
				if (!s.equals(token.termText())) {
					// The original offsets and type are kept, so positions still refer to the
					// source text.
					return new Token(s, token.startOffset(), token.endOffset(), token.type());
				}
				return token;
			}
		}
	}
	
	/**
	 * Set a alternative/custom DonatusStemmer for this filter.
	 */
	public void setStemmer(DonatusStemmer stemmer) {
		// A null argument is ignored and the current stemmer stays in place.
		if (stemmer != null) {
			this.stemmer = stemmer;
		}
	}

	/**
	 * Sets the exclusion set for this DonatusStemFilter.
	 */
	public void setExclusionSet(Set exclusionSet) {
		this.exclusionSet = exclusionSet;
	}

}

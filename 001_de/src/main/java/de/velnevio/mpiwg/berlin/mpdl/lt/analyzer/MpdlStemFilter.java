package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 *  Transforms the token stream by replacing each term with its lemma(s)
 *  as determined by the {@link MpdlStemmer}.
 */
public final class MpdlStemFilter extends TokenFilter {

  private MpdlMorphAnalyzer analyzer;
  private Token token = null;
  private MpdlStemmer stemmer = null;
  private Set exclusionSet = null;

  /**
   * This constructor leaves the analyzer and exclusionSet null, so every term is stemmed with the
   * stemmer's default language.
   */
  public MpdlStemFilter(TokenStream in) {
    super(in);
    stemmer = new MpdlStemmer();
  }

  /**
   * Builds a MpdlStemFilter that uses an exclusion table.
   */
  public MpdlStemFilter(MpdlMorphAnalyzer analyzer, TokenStream in, Set exclusionSet) {
    this(in);
    this.analyzer = analyzer;
    this.exclusionSet = exclusionSet;
    // The stemmer's language is copied once here; a later change to the analyzer's language does
    // not reach it.
    this.stemmer.setLanguage(analyzer.getLanguage());
  }

  /**
   * @return  Returns the next token in the stream, or null at EOS
   */
  public final Token next() throws IOException {
    // Exclusion entries are matched against the term exactly as it arrives, which is lowercase in
    // the MpdlMorphAnalyzer chain.
    if ((token = input.next()) == null)
      return null;
    // Check the exclusion table.
    else if (exclusionSet != null && exclusionSet.contains(token.termText()))
      return token;
    else {
      // The replacement token keeps the original offsets and type, so a joined "+++" lemma string
      // still spans the original word.
      String s = stemmer.stem(token.termText());
      // Only create a new token if we really stemmed something.
      if (!s.equals(token.termText()))
          return new Token(s, token.startOffset(),
                token.endOffset(), token.type());
      return token;
    }
  }

  /** Set a alternative/custom MpdlStemmer for this filter. */
  public void setStemmer(MpdlStemmer stemmer) {
    if (stemmer != null) {
      this.stemmer = stemmer;
    }
  }

  /** Set an alternative exclusion list for this filter. */
  public void setExclusionSet(Set exclusionSet) {
    this.exclusionSet = exclusionSet;
  }
}

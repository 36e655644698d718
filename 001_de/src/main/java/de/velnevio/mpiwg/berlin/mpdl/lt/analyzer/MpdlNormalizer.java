package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer;

import java.io.IOException;
import java.io.StringReader;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.text.norm.lang.MpdlNormalizerLexDE;

/**
 * Normalizes the text of a language for a search index. German runs through the SEARCH state of
 * MpdlNormalizerLexDE; a language without a normalizer gets its text back unchanged.
 */
public class MpdlNormalizer {
  private String language;

  public MpdlNormalizer(String language) {
    this.language = language;
  }

  public String normalize(String s) throws ApplicationException {
    if (s == null || ! "de".equals(language))
      return s;
    try {
      // the scanner gives a line back only at its line end
      MpdlNormalizerLexDE lexer = new MpdlNormalizerLexDE(new StringReader(s + "\n"));
      lexer.yybegin(MpdlNormalizerLexDE.SEARCH);
      StringBuilder result = new StringBuilder();
      String line;
      while ((line = lexer.yylex()) != null) {
        if (result.length() > 0)
          result.append("\n");
        result.append(line);
      }
      return result.toString();
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

}

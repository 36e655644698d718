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
    // Null comes back as null, and only "de" is normalized.
    if (s == null || ! "de".equals(language))
      return s;
    try {
      // the scanner gives a line back only at its line end and keeps what it read before, so
      // each line gets a scanner of its own
      String[] lines = s.split("\n", -1);
      StringBuilder result = new StringBuilder();
      for (int i = 0; i < lines.length; i++) {
        MpdlNormalizerLexDE lexer = new MpdlNormalizerLexDE(new StringReader(lines[i] + "\n"));
        lexer.yybegin(MpdlNormalizerLexDE.SEARCH);
        // The split's limit -1 keeps trailing empty lines, so "a\n" gives two lines. A newline is
        // put only between the outputs of consecutive lines.
        if (i > 0)
          result.append("\n");
        result.append(lexer.yylex());
      }
      return result.toString();
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

}

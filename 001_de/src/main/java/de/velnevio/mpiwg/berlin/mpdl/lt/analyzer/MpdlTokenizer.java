/*
 * Splits text read from a Reader into Lucene tokens. next() refills a 1024-char input buffer as
 * needed, collects token characters into a word buffer of at most 255 chars, and builds a Token
 * with start and end offsets. It then strips the U+2424 symbol and, if a normalizer is set,
 * replaces the term with its normalized text. For language "zh", next() hands off to nextChinese,
 * which uses the same offset and read state. Because offset, bufferIndex and dataLen persist
 * between calls, each call resumes reading where the last token stopped.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.Tokenizer;

/**
 * MPDL Tokenizer with language definition.
 */
public class MpdlTokenizer extends Tokenizer {

  /**
   * When a word reaches this length the token ends there, and the remaining characters start a new
   * token.
   */
  private static final int MAX_WORD_LEN = 255;
  private static final int IO_BUFFER_SIZE = 1024;

  private boolean regWithoutSemicolon = false;
  /**
   * Set when U+2424 is read; while set, newline, space and tab join the current token instead of
   * ending it.
   */
  private boolean isInNotWordDelimMode = false;

  /**
   * offset counts every character consumed and gives token offsets; bufferIndex and dataLen are
   * the read position and fill level of ioBuffer.
   */
  private int offset = 0, bufferIndex=0, dataLen=0;
  private char[] buffer = new char[MAX_WORD_LEN];
  private char[] ioBuffer = new char[IO_BUFFER_SIZE];

  private String language;

  private MpdlNormalizer normalizer;

  // special stuff for chinese
  private int start;
  /**
   * push and flush use these fields; next() shadows them with locals of the same names.
   */
  private int length;

  private static String SPECIAL_NOT_WORD_DELIM_SYMBOL = new Character('\u2424').toString();

  public MpdlTokenizer(Reader input, String language) {
    super(input);
    this.language = language;
  }


  public MpdlTokenizer(Reader input, String language, MpdlNormalizer normalizer) {
    super(input);
    this.language = language;
    this.normalizer = normalizer;
  }


  public void setRegWithoutSemicolon(boolean regWithoutSemicolon) {
    this.regWithoutSemicolon = regWithoutSemicolon;
  }


  public boolean isRegWithoutSemicolon() {
    return regWithoutSemicolon;
  }


  protected boolean isTokenChar(char c) {
    boolean isTokenChar = true;

    // Checked before the switch, which would otherwise treat ';' as a delimiter.
    if (isRegWithoutSemicolon()) {
      if (c == ';') {
        return true;
      }
    }

    switch (c) {
    case '«':
    case '»':
    case '“':
    case '„':
    case '(':
    case ')':
    case '&':
    case '<':
    case '>':
    case '?':
    case '[':
    case ']':
    case ',':
    case ':':
    case '.':
    case '+':
    case ';':
    case '!':
    case '\n':
    case ' ':
    case '\t':
    case '"':
    case '\'':
      isTokenChar = false;
      break;
    default:
      break;
    }

    return isTokenChar;
  }


  protected boolean isTokenCharInNotWordDelimMode(char c) {
    boolean isTokenCharInNotWordDelimMode = false;

    if (isInNotWordDelimMode) {
      switch (c) {
      case '\n':
      case ' ':
      case '\t':
        isTokenCharInNotWordDelimMode = true;
        break;
      default:
        break;
      }      
    }

    return isTokenCharInNotWordDelimMode;
  }


  protected boolean isSpecialNotWordDelimSymbol(char c) {
    boolean isSpecialNotWordDelimSymbol = false;

    switch (c) {
    case '\u2424':
      isSpecialNotWordDelimSymbol = true;
      break;
    default:
      break;
    }

    return isSpecialNotWordDelimSymbol;  
  }


  protected char normalize(char c) {
    return c;
  }


  @Override
  public final Token next() throws IOException {

    if (language != null && language.equals("zh")) {
      return nextChinese();
    }

    int length = 0;
    int start = offset;

    while (true) {

      // offset is advanced before the read, so the current character sits at offset-1.
      offset++;

      if (bufferIndex >= dataLen) {
        dataLen = input.read(ioBuffer);
        bufferIndex = 0;
      };

      if (dataLen == -1) {
        if (length > 0)
          break;
        else
          return null;
      } else {
        char c = ioBuffer[bufferIndex++];

        // The mode ends at the first ordinary token character after the symbol, so for "x␤ y z"
        // the token is "x␤ y", which becomes "x y" once the symbol is removed.
        if (isInNotWordDelimMode &&
            isTokenChar(c) &&
            !isSpecialNotWordDelimSymbol(c)) {
          isInNotWordDelimMode = false;
        }

        if (isSpecialNotWordDelimSymbol(c)) {
          isInNotWordDelimMode = true;
        }

        if (isTokenChar(c) || isTokenCharInNotWordDelimMode(c)) {
          // if it's a token char
          if (length == 0)
            // start of token
            start = offset-1;

          buffer[length++] = normalize(c);

          if (length == MAX_WORD_LEN)
            // buffer full
            break;

        } else if (length > 0) {
          // at non-Letter with chars
          break;
        }
      }
    }

    // Reset so the mode never carries into the next token.
    isInNotWordDelimMode = false;

    // Offsets cover the raw characters, so after symbol removal or normalization the term length
    // can differ from end minus start.
    Token newToken = new Token(start, start+length);
    newToken.setTermBuffer(buffer, 0, length);
    removeSpecialSymbols(newToken);

    if (normalizer != null) {
      char[] termBuffer = newToken.termBuffer();
      int termBufferLength = newToken.termLength();
      String tokenText = new String(termBuffer, 0, termBufferLength);
      try {
        String normalizedTokenText = normalizer.normalize(tokenText);
        int normalizedTokenTextLength = normalizedTokenText.length();
        char[] normalizedTokenTextBuffer = normalizedTokenText.toCharArray();
        newToken.setTermBuffer(normalizedTokenTextBuffer, 0, normalizedTokenTextLength);
      } catch (ApplicationException e) {
        // Wrapped because next() may only throw IOException.
        throw new IOException(e);
      }
    }

    return newToken;

  }


  private Token removeSpecialSymbols(Token token) {
    char[] termBuffer = token.termBuffer();
    int termBufferLength = token.termLength();

    String tokenText = new String(termBuffer, 0, termBufferLength);
    String newTokenText = tokenText.replaceAll(SPECIAL_NOT_WORD_DELIM_SYMBOL, "");
    int newTokenTextLength = newTokenText.length();
    char[] newTokenTextBuffer = newTokenText.toCharArray();

    token.setTermBuffer(newTokenTextBuffer, 0, newTokenTextLength);
    return token;
  }


  // special stuff for chinese
  private final void push(char c) {
    // Only the first character of a token records its start.
    if (length == 0) {
      start = offset-1;
    }

    buffer[length++] = Character.toLowerCase(c);
  }


  private final Token flush() {
    if (length>0) {
      // Returns null when nothing was collected, which ends the stream at end of input.
      return new Token(new String(buffer, 0, length), start, start+length);
    } else {
      return null;
    }
  }


  public final Token nextChinese() throws IOException {

    length = 0;
    start = offset;

    while (true) {

      offset++;

      if (bufferIndex >= dataLen) {
        dataLen = input.read(ioBuffer);
        bufferIndex = 0;
      };

      if (dataLen == -1) {
        return flush();
      } else {
        char c = ioBuffer[bufferIndex++];

        switch(Character.getType(c)) {
        case Character.OTHER_LETTER:
          // each such character is a token of its own
          if (length > 0) {
            // Steps back one character so the next call reads it again; for "ab中" this call
            // returns "ab" and the next returns "中".
            bufferIndex--;
            offset--;
            return  flush();
          } else {        
            push(c);
            return flush();
          }
        case Character.UPPERCASE_LETTER:
        case Character.LOWERCASE_LETTER:
        case Character.DECIMAL_DIGIT_NUMBER:
          push(c);
          if (length == MAX_WORD_LEN)  return flush();
          break;

        default:
          // Any other character ends a pending token, or is skipped when none is pending.
          if (length>0)  return flush();
          break;
        }

      }
    }
  }

}

/*
 * Tokenises German text from a Reader with a table-driven scanner and builds two parallel strings
 * from the tokens: the text as read (original) and a normalised spelling (normalized). yylex
 * repeatedly finds the longest match from the start row of the current lexical state, then runs
 * the action mapped to the last accepting state. Most actions append to both strings and keep
 * scanning. Actions 4, 5 and 6 return a finished string, and end of input with nothing consumed
 * returns null. Once action 3 sets the problem flag, those returns give the original text or an
 * empty string instead of the normalised form.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.text.norm.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

//
// German MPDL-Normalizer
//
public class MpdlNormalizerLexDE {

/**
 * Value yylex's callers can compare against, although yylex itself signals end of input by
 * returning null.
 */
public static final int YYEOF = -1;
/**
 * Initial size of zzBuffer; zzRefill doubles it when a single token does not fit.
 */
private static final int ZZ_BUFFERSIZE = 16384;
/**
 * Lexical state constants are even numbers so that ZZ_LEXSTATE maps each to a start row, e.g.
 * DISP=2 gives ZZ_LEXSTATE[2]=1 and SEARCH=6 gives row 3.
 */
public static final int SEARCH = 6;
public static final int DICT = 4;
public static final int YYINITIAL = 0;
public static final int CELEX = 8;
public static final int DISP = 2;
public static final int GRIMM = 10;
/**
 * Indexed by zzLexicalState in yylex; both entries of each pair hold the same start row.
 */
private static final int ZZ_LEXSTATE[] = { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5 };
private static final String ZZ_CMAP_PACKED = "\n\000\001\003\025\000\001\002\f\000\001\t\001\000\001\b\001\001\013\000\001\006\001\000\001\007\001\000\001\024\032\004\006\000\001\r\002\004\001\005\n\004\001\017\005\004\001\013\005\004\001\001\001\000\001\001F\000\001\020\021\000\001\021\005\000\001\022\002\000\001\023\004\000\001\020\021\000\001\021\005\000\001\022\202\000\001\n\u01e4\000\001\016\001\000\001\f\uFC99\000";
/**
 * The packed strings are compile-time constants, so the static initialisers can unpack them even
 * though some are declared further down.
 */
private static final char ZZ_CMAP[] = zzUnpackCMap(ZZ_CMAP_PACKED);
/**
 * Maps an accepting state number to the action case that yylex's switch runs.
 */
private static final int ZZ_ACTION[] = zzUnpackAction();
private static final String ZZ_ACTION_PACKED_0 = "\006\000\004\001\001\002\001\003\001\004\003\001\001\005\001\006\003\003\003\001\001\007\001\b\001\t\001\n\001\013\002\0\001\f\001\r\001\016\001\017\003\0\001\001\002\0";
/**
 * Offset of each state's row inside ZZ_TRANS; the column is the character class from ZZ_CMAP.
 */
private static final int ZZ_ROWMAP[] = zzUnpackRowMap();
private static final String ZZ_ROWMAP_PACKED_0 = "\0\0\0\025\0*\0?\0T\0i\0~\0\223\0\250\0\275\0~\0~\0~\0\322\0\347\0\374\0~\0~\0\223\0\250\0\275\0\u0111\0\u0126\0\u013b\0~\0~\0~\0~\0~\0\u0150\0\250\0~\0~\0~\0~\0\u0165\0\u017a\0\u018f\0\u0165\0\u01a4\0\u01b9";
/**
 * Next state for (row offset + character class), or -1 when the state has no transition for that
 * class.
 */
private static final int ZZ_TRANS[] = zzUnpackTrans();
private static final String ZZ_TRANS_PACKED_0 = "\001\007\001\b\001\007\001\0\001\007\001\b\001\t\002\007\001\n\001\013\001\b\001\007\001\b\006\007\001\f\001\007\001\b\001\007\001\r\001\007\001\b\001\t\002\007\001\n\001\013\001\016\001\007\001\017\001\007\001\020\004\007\001\f\001\007\001\b\001\007\001\021\001\007\001\b\001\t\002\007\001\n\001\013\001\016\001\007\001\017\001\007\001\020\004\007\001\f\001\007\001\b\001\007\001\022\001\007\001\b\001\t\002\007\001\n\001\013\001\016\001\007\001\017\001\007\001\020\004\007\002\f\001\023\001\f\001\021\001\007\001\b\001\024\002\f\001\025\001\013\001\026\001\f\001\027\001\f\001\030\001\031\001\032\001\033\001\034\001\f\001\007\001\b\001\007\001\021\001\007\001\b\001\t\002\007\001\n\001\013\001\016\001\007\001\017\001\007\001\020\003\007\001\035\001\f\027\0\001\007\022\0\006\036\002\0\r\036\002\0\001\007\003\0\001\037\020\0\001\007\t\0\001 \001\0\001!\b\0\001\007\013\0\001\"\024\0\001#\b\0\001\007\t\0\001 \001\0\001\033\b\0\001\007\013\0\001\031\024\0\001\032\006\0\006\036\001\0\001$\001%\f\036\006\0\001&\016\0\006\036\001\0\001'\001%\f\036\b\0\001(\f\0\006)\002\0\023)\001\0\001\007\r)";
private static final int ZZ_UNKNOWN_ERROR = 0;
private static final int ZZ_NO_MATCH = 1;
private static final int ZZ_PUSHBACK_2BIG = 2;
/**
 * Indexed by the ZZ_* error codes above; zzScanError falls back to entry 0 for an unknown code.
 */
private static final String ZZ_ERROR_MSG[] = { "Unkown internal scanner error", "Error: could not match input", "Error: pushback value was too large" };
/**
 * Per-state flags read in yylex: bit 1 marks an accepting state, bit 8 means no longer match can
 * follow it.
 */
private static final int ZZ_ATTRIBUTE[] = zzUnpackAttribute();
private static final String ZZ_ATTRIBUTE_PACKED_0 = "\006\000\001\t\003\001\003\t\003\001\002\t\006\001\005\t\002\0\004\t\003\0\001\001\002\0";
private Reader zzReader;
private int zzState;
private int zzLexicalState = YYINITIAL;
/**
 * Holds unread input from zzStartRead to zzEndRead; zzRefill compacts and may replace this array,
 * so cached copies must be reloaded after it.
 */
private char zzBuffer[] = new char[ZZ_BUFFERSIZE];
/**
 * Marks the end of the longest accepted match so far, and so the end of the text returned by
 * yytext.
 */
private int zzMarkedPos;
private int zzCurrentPos;
private int zzStartRead;
private int zzEndRead;
private int yyline;
private int yychar;
private int yycolumn;
private boolean zzAtBOL = true;
/**
 * Once set, yylex treats the end of buffered data as end of input without calling zzRefill again.
 */
private boolean zzAtEOF;
private boolean zzEOFDone;

/**
 * Both strings accumulate across tokens through add, so each returned result covers everything
 * scanned since they were created.
 */
private String original = "";
private String normalized = "";
/**
 * Set to 1 by action 3; from then on the returning actions give original or "" instead of the
 * normalised string.
 */
private int problem = 0;
/**
 * Regex matching a hyphen or soft hyphen followed by a space, so "Haus- tür" becomes "Haustür"
 * when a result is returned.
 */
private static final String LB = "[-\u00AD] ";

private static int[] zzUnpackAction() {
    int result[] = new int[41];
    zzUnpackAction(ZZ_ACTION_PACKED_0, 0, result);
    return result;
}

/**
 * Reads (count, value) character pairs and writes value count times; a count of 0 still writes
 * once because the do-while tests after writing.
 */
private static int zzUnpackAction(String packed, int offset, int result[]) {
    int i = 0;
    int j = offset;
    int l = packed.length();
    do {
        if (i >= l)
            break;
        int count = packed.charAt(i++);
        char value = packed.charAt(i++);
        do
            result[j++] = value;
        while (--count > 0);
    } while (true);
    return j;
}

private static int[] zzUnpackRowMap() {
    int result[] = new int[41];
    zzUnpackRowMap(ZZ_ROWMAP_PACKED_0, 0, result);
    return result;
}

/**
 * Each entry is built from two characters as high and low 16 bits, e.g. chars 0x0001 and 0x0002
 * yield 65538.
 */
private static int zzUnpackRowMap(String packed, int offset, int result[]) {
    int i = 0;
    int j = offset;
    int l = packed.length();
    do {
        if (i >= l)
            break;
        int high = packed.charAt(i++) << 16;
        result[j++] = high | packed.charAt(i++);
    } while (true);
    return j;
}

private static int[] zzUnpackTrans() {
    int result[] = new int[462];
    zzUnpackTrans(ZZ_TRANS_PACKED_0, 0, result);
    return result;
}

/**
 * Same run-length pairs as the action table, but every value is stored one lower so that a packed
 * 0 becomes -1, meaning no transition.
 */
private static int zzUnpackTrans(String packed, int offset, int result[]) {
    int i = 0;
    int j = offset;
    int l = packed.length();
    do {
        if (i >= l)
            break;
        int count = packed.charAt(i++);
        int value = packed.charAt(i++);
        value--;
        do
            result[j++] = value;
        while (--count > 0);
    } while (true);
    return j;
}

private static int[] zzUnpackAttribute() {
    int result[] = new int[41];
    zzUnpackAttribute(ZZ_ATTRIBUTE_PACKED_0, 0, result);
    return result;
}

/**
 * Same run-length format as the action table, producing the flag bits tested in yylex.
 */
private static int zzUnpackAttribute(String packed, int offset, int result[]) {
    int i = 0;
    int j = offset;
    int l = packed.length();
    do {
        if (i >= l)
            break;
        int count = packed.charAt(i++);
        char value = packed.charAt(i++);
        do
            result[j++] = value;
        while (--count > 0);
    } while (true);
    return j;
}

// routine for adding a regular expresion (normal procedure)
private void add(String normalizedText) {
    // yytext reads the buffer between zzStartRead and zzMarkedPos, so add must run inside the
    // action, before the next token moves these positions.
    this.original += this.yytext();
	this.normalized += normalizedText;
}

public MpdlNormalizerLexDE(Reader reader) {
    zzReader = reader;
}

/**
 * InputStreamReader without a charset decodes with the platform default charset.
 */
public MpdlNormalizerLexDE(InputStream inStream) {
    this(new InputStreamReader(inStream));
}

/**
 * Fills a 65536-entry table so that every char value has a character class; values not covered by
 * the pairs keep class 0.
 */
private static char[] zzUnpackCMap(String packed) {
    char map[] = new char[65536];
    int i = 0;
    int j = 0;
    do {
        // Stops after reading the first 98 characters of the packed string as pairs.
        if (i >= 98)
            break;
        int count = packed.charAt(i++);
        char value = packed.charAt(i++);
        do
            map[j++] = value;
        while (--count > 0);
    } while (true);
    return map;
}

private boolean zzRefill() throws IOException {
    // Moves the unfinished token to the front of the buffer and shifts all positions by the same
    // amount, so yytext still covers the same characters.
    if (zzStartRead > 0) {
        System.arraycopy(zzBuffer, zzStartRead, zzBuffer, 0, zzEndRead - zzStartRead);
        zzEndRead -= zzStartRead;
        zzCurrentPos -= zzStartRead;
        zzMarkedPos -= zzStartRead;
        zzStartRead = 0;
    }
    // Grows only when the token fills the whole buffer, e.g. from 16384 to 32768 chars, copying
    // the existing contents.
    if (zzCurrentPos >= zzBuffer.length) {
        char newBuffer[] = new char[zzCurrentPos * 2];
        System.arraycopy(zzBuffer, 0, newBuffer, 0, zzBuffer.length);
        zzBuffer = newBuffer;
    }
    // Returns false when data was added; true means end of input for yylex.
    int numRead = zzReader.read(zzBuffer, zzEndRead, zzBuffer.length - zzEndRead);
    if (numRead > 0) {
        zzEndRead += numRead;
        return false;
    }
    // A read of zero characters is retried with a single-char read, so the scanner either gains a
    // char or sees end of input instead of looping.
    if (numRead == 0) {
        int c = zzReader.read();
        if (c == -1) {
            return true;
        } else {
            zzBuffer[zzEndRead++] = (char)c;
            return false;
        }
    } else {
        return true;
    }
}

/**
 * Marks end of input and discards buffered unread text, so the next yylex call returns null.
 */
public final void yyclose() throws IOException {
    zzAtEOF = true;
    zzEndRead = zzStartRead;
    if (zzReader != null)
        zzReader.close();
}

/**
 * Resets the read positions and lexical state but keeps the current buffer array, which may have
 * been enlarged earlier.
 */
public final void yyreset(Reader reader) {
    zzReader = reader;
    zzAtBOL = true;
    zzAtEOF = false;
    zzEOFDone = false;
    zzStartRead = zzEndRead = zzMarkedPos = zzCurrentPos = 0;
    yycolumn = yychar = yyline = 0;
    zzLexicalState = YYINITIAL;
}

public final int yystate() {
    return zzLexicalState;
}

/**
 * Takes effect at the next token, since yylex reads the start row only when it begins a match.
 */
public final void yybegin(int newState) {
    zzLexicalState = newState;
}

public final String yytext() {
    return new String(zzBuffer, zzStartRead, zzMarkedPos - zzStartRead);
}

public final char yycharat(int pos) {
    return zzBuffer[zzStartRead + pos];
}

public final int yylength() {
    return zzMarkedPos - zzStartRead;
}

/**
 * Throws Error rather than IOException, so callers catching only IOException do not handle scan
 * failures.
 */
private void zzScanError(int errorCode) {
    String message;
    try {
        message = ZZ_ERROR_MSG[errorCode];
    }
    catch (ArrayIndexOutOfBoundsException e) {
        message = ZZ_ERROR_MSG[ZZ_UNKNOWN_ERROR];
    }
    throw new Error(message);
}

/**
 * Moves the end of the match back so those characters are scanned again as part of the next token.
 */
public void yypushback(int number) {
    if (number > yylength())
        zzScanError(ZZ_PUSHBACK_2BIG);
    zzMarkedPos -= number;
}

public String yylex() throws IOException {
    // Local copies of fields used in the inner loop; they are refreshed after zzRefill because it
    // can shift or replace the buffer.
    int zzEndReadL = zzEndRead;
    char zzBufferL[] = zzBuffer;
    char zzCMapL[] = ZZ_CMAP;
    int zzTransL[] = ZZ_TRANS;
    int zzRowMapL[] = ZZ_ROWMAP;
    int zzAttrL[] = ZZ_ATTRIBUTE;
    do {
        int zzInput;
        do {
            int zzMarkedPosL = zzMarkedPos;
            int zzAction = -1;
            // Each token starts where the previous match ended.
            int zzCurrentPosL = zzCurrentPos = zzStartRead = zzMarkedPosL;
            zzState = ZZ_LEXSTATE[zzLexicalState];
            zzForAction: {
                do {
                    if (zzCurrentPosL < zzEndReadL) {
                        zzInput = zzBufferL[zzCurrentPosL++];
                    } else if (zzAtEOF) {
                        zzInput = -1;
                        break;
                    } else {
                        zzCurrentPos = zzCurrentPosL;
                        zzMarkedPos = zzMarkedPosL;
                        boolean eof = zzRefill();
                        zzCurrentPosL = zzCurrentPos;
                        zzMarkedPosL = zzMarkedPos;
                        zzBufferL = zzBuffer;
                        zzEndReadL = zzEndRead;
                        if (eof) {
                            zzInput = -1;
                            break;
                        }
                        zzInput = zzBufferL[zzCurrentPosL++];
                    }
                    // An input char is first mapped to its class, then the class selects the
                    // column in the current state's row.
                    int zzNext = zzTransL[zzRowMapL[zzState] + zzCMapL[zzInput]];
                    if (zzNext == -1)
                        break;
                    zzState = zzNext;
                    int zzAttributes = zzAttrL[zzState];
                    // Remembers the last accepting state and its end position, so a later dead end
                    // still yields the longest match found.
                    if ((zzAttributes & 1) == 1) {
                        zzAction = zzState;
                        zzMarkedPosL = zzCurrentPosL;
                        if ((zzAttributes & 8) == 8)
                            break;
                    }
                } while (true);
            }
            // Characters read past the last accepting position are left unconsumed for the next
            // token.
            zzMarkedPos = zzMarkedPosL;
            // With no accepting state seen, zzAction stays -1 and control reaches the default
            // case.
            switch (zzAction >= 0 ? ZZ_ACTION[zzAction] : zzAction) {

                case 1: // '\001'
                    // Keeps the matched text unchanged in both strings.
                    add(yytext());
                    break;

                // Cases without an action leave the loop to start the next token.
                case 16: // '\020'
                    break;

                case 2: // '\002'
                    add("s");
                    break;

                case 17: // '\021'
                    break;

                case 3: // '\003'
                    // Also keeps the text unchanged, but flags the input so the returning actions
                    // give original or "".
                    problem = 1;
                    add(yytext());
                    break;

                case 18: // '\022'
                    break;

                // Returns without clearing original, normalized or problem.
                case 4: // '\004'
                    switch (problem) {
                        case 1: return original;
                        default: return normalized;
                    }

                case 19: // '\023'
                    break;

                // Returns "" for flagged input; otherwise the normalised text with hyphen-space
                // line breaks removed.
                case 5: // '\005'
                    switch (problem) {
                        case 1: return "";
                        default: return normalized.replaceAll(LB, "");
                    }

                case 20: // '\024'
                    break;

                // Like action 5 but lower-cased, and flagged input returns the original text
                // rather than "".
                case 6: // '\006'
                    switch (problem) {
                        case 1: return original;
                        default: return normalized.replaceAll(LB, "").toLowerCase();
                    }

                case 21: // '\025'
                    break;

                // Actions 7 to 11 record a replacement spelling in normalized while original keeps
                // the matched text.
                case 7: // '\007'
                    add("ae");
                    break;

                case 22: // '\026'
                    break;

                case 8: // '\b'
                    add("oe");
                    break;

                case 23: // '\027'
                    break;

                case 9: // '\t'
                    add("ue");
                    break;

                case 24: // '\030'
                    break;

                case 10: // '\n'
                    add("ss");
                    break;

                case 25: // '\031'
                    break;

                case 11: // '\013'
                    add("sz");
                    break;

                case 26: // '\032'
                    break;

                case 12: // '\f'
                    add("u");
                    break;

                case 27: // '\033'
                    break;

                case 13: // '\r'
                    // Actions 13 to 15 write an umlaut into normalized in place of the matched
                    // text.
                    add("\u00fc");
                    break;

                case 28: // '\034'
                    break;

                case 14: // '\016'
                    add("\u00e4");
                    break;

                case 29: // '\035'
                    break;

                case 15: // '\017'
                    add("\u00f6");
                    break;

                case 30: // '\036'
                    break;

                default:
                    // End of input with no characters consumed since the token start is the normal
                    // finish, and every later call returns null.
                    if (zzInput == -1 && zzStartRead == zzCurrentPos) {
                        zzAtEOF = true;
                        return null;
                    }
                    // Input that reached no accepting state ends the scan with an Error.
                    zzScanError(ZZ_NO_MATCH);
                    break;
            }
        } while (true);
    } while (true);
}

}

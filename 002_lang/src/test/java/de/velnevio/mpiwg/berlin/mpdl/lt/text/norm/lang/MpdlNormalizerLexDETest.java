/*
 * Runs the German normalizing lexer MpdlNormalizerLexDE in each of its lexical states (DISP, DICT,
 * SEARCH, CELEX, GRIMM) on short inputs. The helper starts a fresh lexer for each string and reads
 * a single token.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.text.norm.lang;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class MpdlNormalizerLexDETest {

	/**
	 * Appends a newline, selects the state with yybegin before the first yylex call, and returns
	 * only what that first yylex call gives.
	 */
	private String normalize(int state, String s) throws Exception {
		MpdlNormalizerLexDE lexer = new MpdlNormalizerLexDE(new StringReader(s + "\n"));
		lexer.yybegin(state);
		return lexer.yylex();
	}

	@Test
	public void dispKeepsTextAndMendsLongSAndUmlauts() throws Exception {
		// In DISP, ſ becomes s and a vowel followed by U+0364, the combining small e, becomes the
		// umlaut, while "- " stays as it is.
		assertEquals("Wasser- fall süß", normalize(MpdlNormalizerLexDE.DISP, "Waſſer- fall su\u0364ß"));
		assertEquals("ä ö", normalize(MpdlNormalizerLexDE.DISP, "a\u0364 o\u0364"));
		// a problem character gives the original back
		assertEquals("Waſſer@", normalize(MpdlNormalizerLexDE.DISP, "Waſſer@"));
	}

	@Test
	public void dictJoinsLineBreakHyphensAndDropsProblems() throws Exception {
		// DICT joins a hyphen followed by a space into one word; the next line shows that a soft
		// hyphen (U+00AD) followed by a space joins the same way.
		assertEquals("Wasserfall", normalize(MpdlNormalizerLexDE.DICT, "Wasser- fall"));
		assertEquals("Wasserfall", normalize(MpdlNormalizerLexDE.DICT, "Wasser\u00AD fall"));
		// Where DISP gives the original back, DICT gives an empty string for the problem character
		// @.
		assertEquals("", normalize(MpdlNormalizerLexDE.DICT, "Wasser@"));
	}

	@Test
	public void searchLowercases() throws Exception {
		// SEARCH does what DICT does and also lowercases: Fall becomes fall after the join, and u
		// plus U+0364 becomes ü.
		assertEquals("wasserfall über", normalize(MpdlNormalizerLexDE.SEARCH, "Waſſer- Fall u\u0364ber"));
	}

	@Test
	public void celexSpellsOutUmlauts() throws Exception {
		// In CELEX, ü becomes ue and ß becomes ss, so Füße becomes Fuesse.
		assertEquals("Fuesse", normalize(MpdlNormalizerLexDE.CELEX, "Füße"));
		assertEquals("schoen", normalize(MpdlNormalizerLexDE.CELEX, "scho\u0364n"));
		// outside its alphabet
		assertEquals("", normalize(MpdlNormalizerLexDE.CELEX, "Füße!"));
	}

	@Test
	public void grimmWritesSzForSharpS() throws Exception {
		// GRIMM writes sz for ß but keeps the umlaut, so o plus U+0364 becomes ö.
		assertEquals("groszer öl", normalize(MpdlNormalizerLexDE.GRIMM, "großer o\u0364l"));
	}
}

/*
 * Round-trips Greek Beta Code and Arabic Buckwalter words through the Transcoder singleton,
 * asserting each pair converts in both directions.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.general;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TranscoderTest {
	private Transcoder transcoder = Transcoder.getInstance();

	@Test
	public void betacodeBothWays() throws Exception {
		// capital with breathing and accent, iota subscript, final sigma, diaeresis
		String[][] words = {{"*)/anqrwpos", "Ἄνθρωπος"}, {"tw=| lo/gw|", "τῷ λόγῳ"}, {"au)to/s", "αὐτός"},
			{"*(/hlios", "Ἥλιος"}, {"a)i+/dhs", "ἀΐδης"}, {"*)a|", "ᾈ"}};
		for (String[] word : words) {
			// Because the reverse call must return word[0] exactly, the Beta Code side is written
			// in the form the Unicode-to-Beta-Code direction produces.
			assertEquals(word[1], transcoder.transcodeFromBetaCode2Unicode(word[0]));
			assertEquals(word[0], transcoder.transcodeFromUnicode2BetaCode(word[1]));
		}
		// Upper-case Beta Code without an asterisk still yields lower-case Greek, and the escaped
		// backslash is read as the grave accent. This case is checked one way only.
		assertEquals("λόγος καὶ θεός", transcoder.transcodeFromBetaCode2Unicode("LO/GOS KAI\\ QEO/S"));
	}

	@Test
	public void buckwalterBothWays() throws Exception {
		String[][] words = {{"muHam~adN", "\u0645\u064F\u062D\u064E\u0645\u0651\u064E\u062F\u064C"}, {"<isomAEiyl", "إِسْماعِيل"}, {"maso>alap", "مَسْأَلَة"}};
		for (String[] word : words) {
			assertEquals(word[1], transcoder.transcodeFromBuckwalter2Unicode(word[0]));
			assertEquals(word[0], transcoder.transcodeFromUnicode2Buckwalter(word[1]));
		}
	}
}

/*
 * Checks the token output of the German and Chinese analyzers. Each token is rendered as its term
 * text with start and end offsets, so one string comparison covers tokenizing, normalization, stop
 * words and stemming. German stemming reads the morphology store, so the class setup writes that
 * store into a temporary folder before any test runs.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.lang.MpdlAnalyzerDE;
import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.lang.MpdlAnalyzerZH;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.db.DBMorphWriterTest;

public class MpdlAnalyzerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void writeMorphologyStore() throws Exception {
		// the morphology store from the shipped forms files (celex-german-forms.xml: ging, häuser),
		// written into a temporary data folder
		DBMorphWriterTest.writeSampleForms(tmp.getRoot().toPath());
	}

	/**
	 * Pulls tokens with Lucene's older next() loop until it returns null and joins them with
	 * spaces. The trim drops the trailing space, so input with no tokens gives an empty string.
	 */
	private String tokens(Analyzer analyzer, String text) throws Exception {
		TokenStream stream = analyzer.tokenStream("content", new StringReader(text));
		StringBuilder result = new StringBuilder();
		for (Token t = stream.next(); t != null; t = stream.next())
			result.append(t.termText() + "[" + t.startOffset() + "," + t.endOffset() + "] ");
		return result.toString().trim();
	}

	@Test
	public void germanChainDropsGermanStopWordsAndStems() throws Exception {
		// tokenized at punctuation, ſ normalized, lowercased, der/in/die dropped (English "the"
		// kept), ging and Häuser stemmed
		assertEquals("mann[4,8] gehen[9,13] haus[21,27] the[29,32]",
				tokens(new MpdlAnalyzerDE(), "Der MANN ging in die Häuſer, the"));
	}

	@Test
	public void chineseGivesOneTokenPerIdeograph() throws Exception {
		// Each ideograph becomes its own token one character wide. Latin letters and digits stay
		// together as one lowercased token. The space and the full-width comma are dropped, which
		// is why offsets 2 and 8 start no token.
		assertEquals("學[0,1] 文[1,2] abc12[3,8] 天[9,10]", tokens(new MpdlAnalyzerZH(), "學文 Abc12，天"));
	}
}

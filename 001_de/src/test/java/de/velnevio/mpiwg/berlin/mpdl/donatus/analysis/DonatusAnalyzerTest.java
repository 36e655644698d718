/*
 * Tests DonatusAnalyzer end to end. A local DonatusServer answers from an English forms data file.
 * DonatusCache, in document mode, analyzes a sentence, and the analyzer's token stream must then
 * yield lemmas and stems without stop words. The server is started once before all tests and
 * stopped once after them, and its port and a Berkeley DB folder are written into DonatusConstants
 * before any analysis.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.analysis;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusCache;
import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusConstants;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.stubs.donatus.DonatusServer;

public class DonatusAnalyzerTest {
	private static DonatusServer donatus;

	@BeforeClass
	public static void startDonatus() throws Exception {
		// Port 0 lets the server pick a free port, which is read back with getPort.
		donatus = new DonatusServer(0, new File(MpdlConstants.MPDL_EXIST_DATA_DIR + "/dataFiles/celex-english-forms.xml"));
		donatus.start();
		DonatusConstants.PORT = donatus.getPort();
		// This is a fixed folder under target, not a new temporary one, so its contents stay from
		// one run to the next.
		DonatusConstants.BERKELEY_DB_DIR = "target/donatusBerkeleyDB";
	}

	@AfterClass
	public static void stopDonatus() {
		donatus.stop();
	}

	/** Donatus lemmas for the words it knows, Snowball stems for the others, stop words dropped. */
	@Test
	public void stemsASentenceThroughTheDonatusCache() throws Exception {
		String sentence = "The roses were seen running";
		DonatusAnalyzer analyzer = new DonatusAnalyzer();
		DonatusCache cache = DonatusCache.getInstance();
		// The cache is a shared singleton; the finally block always puts it back into query mode,
		// so other tests see that mode even if an assertion fails.
		cache.setMode(DonatusCache.DOCUMENT_MODE);
		try {
			// The sentence is analyzed under a document URI first, and the token stream below is
			// read only after that analysis.
			cache.analyze(analyzer, "http://test/en/roses.xml", new ArrayList<String>(Arrays.asList(sentence)));
			TokenStream tokens = analyzer.tokenStream("text", new StringReader(sentence));
			ArrayList<String> terms = new ArrayList<String>();
			for (Token token = tokens.next(); token != null; token = tokens.next()) {
				terms.add(token.termText());
			}
			// Five words give four terms: "The" is dropped and each of the others is reduced to
			// its base form.
			assertEquals("[rose, be, see, run]", terms.toString());
		} finally {
			cache.setMode(DonatusCache.QUERY_MODE);
		}
	}
}

/*
 * Tests DonatusCache against a local DonatusServer that answers from a Latin forms data file. A
 * document is analyzed in document mode and its lemmas are saved; the cache is then read back in
 * query mode, both by variant form and for a whole query. The second test checks the files saved
 * for a document URI without an .xml extension. The port and a new temporary Berkeley DB folder
 * are set once before all tests, so both tests share one store and the singleton cache.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.velnevio.mpiwg.berlin.mpdl.donatus.analysis.DonatusAnalyzer;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.stubs.donatus.DonatusServer;

public class DonatusCacheTest {
	private static DonatusServer donatus;

	@BeforeClass
	public static void startDonatus() throws Exception {
		donatus = new DonatusServer(0, new File(MpdlConstants.MPDL_EXIST_DATA_DIR + "/dataFiles/perseus-latin-forms.xml"));
		donatus.start();
		DonatusConstants.PORT = donatus.getPort();
		// a new store: one left by an earlier run would answer what this run failed to save
		DonatusConstants.BERKELEY_DB_DIR = Files.createTempDirectory("donatus").toString();
	}

	@AfterClass
	public static void stopDonatus() {
		donatus.stop();
	}

	@Test
	public void storesTheLemmasOfADocumentAndReadsThemBackByVariantForm() throws Exception {
		DonatusCache cache = DonatusCache.getInstance();
		cache.setMode(DonatusCache.DOCUMENT_MODE);
		// The double brace makes an anonymous DonatusAnalyzer subclass whose initializer sets the
		// language to Latin before the analyzer is used.
		cache.analyze(new DonatusAnalyzer() {{ setLanguage("la"); }}, "http://test/la/rosa.xml", new ArrayList<String>(Arrays.asList("Rosam amat Caesar")));
		// The lookups below happen only after saveLemmas and the switch back to query mode.
		cache.saveLemmas();
		cache.setMode(DonatusCache.QUERY_MODE);

		// "rosae" never occurs in the sentence; it is found as a variant of the lemma of "Rosam",
		// and the lookup uses the lowercase form.
		DonatusLemma lemma = cache.getLemmaByVariantForm("la", "rosae");
		assertEquals("rosa", lemma.getForm());
		assertEquals("[rosa, rosae, rosam]", DonatusXmlRpcClientTest.forms(lemma.getVariants()));
		// A word the server does not know gives null, not an empty lemma.
		assertNull(cache.getLemmaByVariantForm("la", "caesar"));
		// The result lists all variant forms of the lemma of each known query word, one lemma
		// after another in query order, and contributes nothing for the unknown word.
		assertEquals("[rosa, rosae, rosam, amo, amas, amat, amant, amare, amavit]", DonatusXmlRpcClientTest.forms(cache.getQueryVariants("la", "rosae amat caesar")));
	}

	@Test
	public void savesTheMorphologyAndTheWtagFileOfADocumentWithoutXmlExtension() throws Exception {
		DonatusCache cache = DonatusCache.getInstance();
		cache.setMode(DonatusCache.DOCUMENT_MODE);
		cache.analyze(new DonatusAnalyzer() {{ setLanguage("la"); }}, "http://test/plain/rosa", new ArrayList<String>(Arrays.asList("Rosam amat")));
		cache.saveLemmas();
		cache.setMode(DonatusCache.QUERY_MODE);

		// The last two path parts of the document URI give the folder, plain, and the file stem,
		// rosa.
		String[] files = new File(DonatusConstants.BERKELEY_DB_DIR + "/donatusAnalyzedFiles/plain").list();
		Arrays.sort(files);
		assertEquals(2, files.length);
		// Sorting puts morph before wtag; the version part of each name may be any run of digits.
		assertTrue(files[0], files[0].matches("rosa-donatus-morph-v\\d+\\.xml"));
		assertTrue(files[1], files[1].matches("rosa-donatus-wtag-v\\d+\\.xml"));
	}
}

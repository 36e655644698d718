/*
 * Fills the Donatus cache for one Latin word from a local DonatusServer built on the Latin forms
 * file. It then asks mpdltext:get-donatus-query-variants, through embedded eXist, for the forms of
 * the query words. Setup points the Donatus port and the Berkeley DB folder at that server and a
 * fresh temporary folder before the cache is first used.
 */
package org.pelvilin.xquery.modules.mpdltext;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pelvilin.xquery.modules.EmbeddedExist;

import de.velnevio.mpiwg.berlin.mpdl.donatus.analysis.DonatusAnalyzer;
import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusCache;
import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusConstants;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.stubs.donatus.DonatusServer;

public class GetDonatusQueryVariantsTest {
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
	public void answersTheVariantsOfTheQueryWordsFromTheDonatusCache() throws Exception {
		DonatusCache cache = DonatusCache.getInstance();
		cache.setMode(DonatusCache.DOCUMENT_MODE);
		// In document mode the lemmas of Rosam are analyzed and then saved; the queries below run
		// after the switch to query mode.
		cache.analyze(new DonatusAnalyzer() {{ setLanguage("la"); }}, "http://test/la/rosam.xml", new ArrayList<String>(Arrays.asList("Rosam")));
		cache.saveLemmas();
		cache.setMode(DonatusCache.QUERY_MODE);

		assertEquals("rosa|rosae|rosam", EmbeddedExist.query("mpdltext:get-donatus-query-variants('la', 'rosam caesar')"));
		// A word with no saved analysis adds no variants, which is also why caesar contributes
		// nothing to the first query.
		assertEquals("", EmbeddedExist.query("mpdltext:get-donatus-query-variants('la', 'caesar')"));
	}
}

/*
 * Checks three lexicon lookups of the mpdltext module by running XQuery through
 * EmbeddedExist.query, after the sample lexica have been loaded once for the whole class. Every
 * query string starts with MODULE, so the mpdltext prefix resolves. The test methods share no
 * state beyond those loaded lexica.
 */
package org.pelvilin.xquery.modules.mpdltext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.velnevio.mpiwg.berlin.mpdl.lt.lex.db.LexHandlerTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.pelvilin.xquery.modules.EmbeddedExist;

/**
 * The lexicon functions of mpdltext through eXist, on the sample lexica.
 */
public class LexFunctionsTest {
	/**
	 * The declaration ends in "; " so that a function call can be appended directly to form one
	 * query.
	 */
	private static final String MODULE = "import module namespace mpdltext=\"http://exist-db.org/xquery/mpdltext\"; ";

	/**
	 * Runs once before any test; every lookup below depends on the sample lexica it loads.
	 */
	@BeforeClass
	public static void load() throws Exception {
		LexHandlerTest.loadSampleLexica();
	}

	@Test
	public void lexEntryKeysByFormName() throws Exception {
		assertEquals("laudabilis", EmbeddedExist.query(MODULE + "mpdltext:get-lex-entry-keys-by-form-name('la', 'laudabilis', false())"));
	}

	@Test
	public void lexEntriesByFormName() throws Exception {
		String result = EmbeddedExist.query(MODULE + "mpdltext:get-lex-entries-by-form-name('el', 'au)to/s', false())");
		// Uses startsWith because the entry content goes on past "self,"; passing result as the
		// message shows the actual output if the check fails.
		assertTrue(result, result.startsWith("<lexicons><lexicon><name>autenrieth</name><description>Autenrieth, A Homeric Dictionary</description><entries><entry><form>au)to/s</form><content>au)to/s, au)th/, au)to/: self,"));
	}

	@Test
	public void lexEntriesByLuceneQuery() throws Exception {
		// Three OR terms give only the two forms joined here; string-join of //form with a space
		// turns the entries into one comparable string.
		assertEquals("laudabilis laus", EmbeddedExist.query(MODULE + "string-join(mpdltext:get-lex-entries-by-lucene-query('la', 'laudabilis OR laus OR lauda', false())//form, ' ')"));
	}
}

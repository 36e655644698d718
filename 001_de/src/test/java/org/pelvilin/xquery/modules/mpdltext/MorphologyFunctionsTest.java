/*
 * Checks the mpdltext morphology functions against a store that DBMorphWriterTest.writeSampleForms
 * writes into a temporary folder before the tests run. The queries use the mpdltext prefix with no
 * namespace declaration or module import, and each compares one string-joined result. The single
 * test depends on that written store.
 */
package org.pelvilin.xquery.modules.mpdltext;

import static org.junit.Assert.assertEquals;

import de.velnevio.mpiwg.berlin.mpdl.lt.morph.db.DBMorphWriterTest;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelvilin.xquery.modules.EmbeddedExist;

/**
 * The mpdltext functions on the morphology store, through eXist, over the sample forms written by
 * DBMorphWriter into a temporary data folder.
 */
public class MorphologyFunctionsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void writeSampleForms() throws Exception {
		DBMorphWriterTest.writeSampleForms(tmp.getRoot().toPath());
	}

	@Test
	public void functionsAnswerFromTheStore() throws Exception {
		assertEquals("amant amare amas amat amavit amo", EmbeddedExist.query("string-join(mpdltext:get-lemma('la', 'amo')//form-name, ' ')"));
		assertEquals("edo sum", EmbeddedExist.query("string-join(mpdltext:get-lemmas-by-form-name('la', 'est', false())//lemma-name, ' ')"));
		// This is the only call here that passes true() as the third argument; its input has a
		// long s.
		assertEquals("haus", EmbeddedExist.query("mpdltext:get-lemmas-str-by-form-name('de', 'Häuſer', true())"));
		assertEquals("rosa amo", EmbeddedExist.query("string-join(mpdltext:get-lemmas-by-lucene-query('la', 'rosam AND amat', false())//lemma-name, ' ')"));
		// tokenize splits the result on "|" ('\\|' in Java is \| in the regex), and order by sorts
		// the forms, so the check does not depend on the order the function returns them in.
		assertEquals("rosa rosae rosam", EmbeddedExist.query("string-join(for $f in tokenize(mpdltext:get-query-morph-forms('la', 'rosae'), '\\|') order by $f return $f, ' ')"));
	}
}

/*
 * Checks the mpdltext text-normalization functions through EmbeddedExist against data in a
 * temporary folder. Before any test, the shipped regularization files are copied into that folder
 * and the sample morphology store is written beside them. A private helper declares the mpdltext
 * namespace ahead of each call. The tests cover character normalization of an XML fragment, query
 * regularizations, word marking and the Big5 encoding functions.
 */
package org.pelvilin.xquery.modules.mpdltext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.exist.xquery.XPathException;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelvilin.xquery.modules.EmbeddedExist;

import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.db.DBMorphWriterTest;

/**
 * mpdltext:normalizeChars, get-query-regularizations, dictionarize, get-big5-encoded-terms and
 * encode-big5 through eXist, on the shipped regularizations and forms files.
 */
public class NormalizationFunctionsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void writeMorphologyStore() throws Exception {
		// the shipped forms and regularizations in a temporary data folder, the store written there
		Path dataDir = tmp.getRoot().toPath();
		// createDirectories also makes the missing parent dataFiles and returns the path that the
		// copies go into.
		Path regDir = Files.createDirectories(dataDir.resolve("dataFiles/regularizations"));
		// Copies each entry directly inside the shipped regularizations folder, keeping its file
		// name.
		for (File file : new File(MpdlConstants.MPDL_DATA_DIR, "dataFiles/regularizations").listFiles())
			Files.copy(file.toPath(), regDir.resolve(file.getName()));
		// Runs after the copy, so the regularizations and the written store end up under the same
		// data folder.
		DBMorphWriterTest.writeSampleForms(dataDir);
	}

	/**
	 * Uses "declare namespace" rather than the "import module" that LexFunctionsTest uses.
	 */
	private static String query(String function) throws Exception {
		return EmbeddedExist.query("declare namespace mpdltext=\"http://exist-db.org/xquery/mpdltext\"; " + function);
	}

	@Test
	public void normalizeCharsRegularizesAndNormalizesTheTexts() throws Exception {
		// Worked example: Thür becomes tür, Waſſer becomes wasser, bey becomes bei, and Die
		// becomes die. The namespace, the attributes and the escaped ampersands survive. The empty
		// <br/> comes back written as <br></br>. In the XQuery literal, &amp;amp; stands for &amp;
		// in the fragment.
		assertEquals("<p xmlns:e=\"http://e\" n=\"1\">die <e:hi rend=\"a&amp;b\">tür</e:hi> &amp; das wasser bei uns<br></br></p>",
				query("mpdltext:normalizeChars('reg,norm', 'de', '<p xmlns:e=\"http://e\" n=\"1\">Die <e:hi rend=\"a&amp;amp;b\">Thür</e:hi> &amp;amp; das Waſſer bey uns<br/></p>')"));
		// The unclosed hi element has to raise XPathException; if the call returns normally, fail
		// ends the test.
		try {
			query("mpdltext:normalizeChars('norm', 'de', '<p>Die <hi>Thür</p>')");
			fail("malformed fragment");
		} catch (XPathException e) {
		}
	}

	@Test
	public void getQueryRegularizations() throws Exception {
		// Thür, Thüre for tür; Hauß for haus, a form of the lemma of häuser
		assertEquals("Thür|Thüre|Hauß", query("mpdltext:get-query-regularizations('de', 'Tür OR häuser')"));
		// A term with no regularization gives the empty string, not an error.
		assertEquals("", query("mpdltext:get-query-regularizations('de', 'mann')"));
	}

	@Test
	public void dictionarizeMarksTheWords() throws Exception {
		// Each word is wrapped in w, with its normalized form in the form attribute, while the
		// spaces, the ampersand and the full stop stay outside the w elements.
		assertEquals("<w form=\"die\">Die</w> <w form=\"wasser\">Waſſer</w> &amp; <w form=\"vt\">vt</w>.",
				query("mpdltext:dictionarize('de', 'Die Waſſer &amp; vt.')"));
	}

	@Test
	public void big5() throws Exception {
		// The first function puts each character's percent-encoded bytes on its own line;
		// encode-big5 joins the same bytes with no separator.
		assertEquals("%BE%C7\n%A4%E5", query("mpdltext:get-big5-encoded-terms('學文')"));
		assertEquals("%BE%C7%A4%E5", query("mpdltext:encode-big5('學文')"));
	}
}

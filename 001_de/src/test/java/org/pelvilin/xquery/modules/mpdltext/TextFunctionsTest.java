/*
 * Checks the mpdltext functions that need no lexica or morphology store, by calling them from
 * XQuery in embedded eXist. Each test is independent, except that the TOC test stores its own
 * document first. The tests cover word splitting with regex flags, Lucene query parsing, inserting
 * a fragment at a text position, and TOC level numbering.
 */
package org.pelvilin.xquery.modules.mpdltext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.exist.xquery.XPathException;
import org.junit.Test;
import org.pelvilin.xquery.modules.EmbeddedExist;

/**
 * The mpdltext functions that need nothing from another issue, called from XQuery in embedded eXist.
 */
public class TextFunctionsTest {

	@Test
	public void getWordsSplitsAndRefusesAnUnknownFlag() throws Exception {
		// The third argument holds the regular-expression flags, and an empty string means none;
		// the words come back joined by newlines.
		assertEquals("a\nb\nc", EmbeddedExist.query("mpdltext:getWords('a b c', ' ', '')"));
		try {
			EmbeddedExist.query("mpdltext:getWords('a b c', ' ', 'q')");
			fail();
		} catch (XPathException e) {
			// Checks the message so the test can tell the flag error apart from other
			// XPathExceptions.
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid regular expression flag: q"));
		}
	}

	@Test
	public void luceneParseQueryGivesTheParserMessage() throws Exception {
		// A query that parses gives the empty string; one that does not gives the parser's
		// message, which starts with "Cannot parse".
		assertEquals("", EmbeddedExist.query("mpdltext:lucene-parse-query('mensura AND pars*')"));
		assertTrue(EmbeddedExist.query("mpdltext:lucene-parse-query('mensura AND (pars')").startsWith("Cannot parse"));
	}

	@Test
	public void insertAtCharPosCountsTextCharacters() throws Exception {
		// Position 1 counts one text character, so <b/> goes in after x and before y.
		assertEquals("<a>x<b/>y</a>", EmbeddedExist.query("mpdltext:insertAtCharPos('<a>xy</a>', '<b/>', xs:int(1))"));
		// position 0: before the first text character, an entity reference as a whole, or at the start without text
		assertEquals("<a><b/>&amp;x</a>", EmbeddedExist.query("mpdltext:insertAtCharPos('<a>&amp;amp;x</a>', '<b/>', xs:int(0))"));
		// Here <a/> has no text at all, so the fragment lands in front of the element itself.
		assertEquals("<b/><a/>", EmbeddedExist.query("mpdltext:insertAtCharPos('<a/>', '<b/>', xs:int(0))"));
	}

	@Test
	public void generateTocLevelsNumbersStoredEntries() throws Exception {
		// Stores the TOC as /db/toc.xml so that generate-toc-levels gets stored nodes.
		EmbeddedExist.query("xmldb:store('/db', 'toc.xml', <toc><entry><level>1</level><title>A</title></entry>"
				+ "<entry><level>2</level><title>B</title></entry><entry><level>1</level><title>C</title></entry></toc>)");
		// Worked numbering: A at level 1 gives "1.", B at level 2 under it gives "1.1.", and C,
		// back at level 1, gives "2."; each entry also keeps its level as real-level.
		assertEquals("<toc-entries>"
				+ "<toc-entry><level>1</level><title>A</title><level-string>1.</level-string><real-level>1</real-level></toc-entry>"
				+ "<toc-entry><level>2</level><title>B</title><level-string>1.1.</level-string><real-level>2</real-level></toc-entry>"
				+ "<toc-entry><level>1</level><title>C</title><level-string>2.</level-string><real-level>1</real-level></toc-entry>"
				+ "</toc-entries>", EmbeddedExist.query("mpdltext:generate-toc-levels(doc('/db/toc.xml')//entry)"));
	}
}

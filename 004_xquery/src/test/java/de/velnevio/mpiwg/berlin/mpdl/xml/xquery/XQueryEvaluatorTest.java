/*
 * Checks XQueryEvaluator on a small text with two pb markers, covering its return types ("string",
 * "XdmValue", "hits"), the from/to window, the page numbers and the joined-string methods. Each
 * hit's page is counted from the pb elements before it, and its position is counted among
 * same-named elements on that page. A syntax error has to come out as ApplicationException.
 */
package de.velnevio.mpiwg.berlin.mpdl.xml.xquery;

import static org.junit.Assert.assertEquals;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;

import net.sf.saxon.s9api.XdmValue;

import org.junit.Test;

public class XQueryEvaluatorTest {

	/**
	 * Prima and Secunda come after the first pb and Tertia after the second, so they fall on pages
	 * 1, 1 and 2.
	 */
	private static final String XML = "<text><pb/><s>Prima</s><s>Secunda</s><pb/><s>Tertia</s></text>";
	private XQueryEvaluator evaluator = new XQueryEvaluator();

	@Test
	public void evaluateGivesEachReturnType() throws Exception {
		// The window 0 to 9 goes past the three items, and the last argument chooses what evaluate
		// returns.
		assertEquals("3", evaluator.evaluate(XML, "count(//s)", 0, 9, "string"));
		XdmValue value = (XdmValue) evaluator.evaluate(XML, "//s", 0, 9, "XdmValue");
		assertEquals(3, value.size());
		assertEquals(3, evaluator.evaluate(XML, "//s").size());
		Hits hits = (Hits) evaluator.evaluate(XML, "count(//s)", 0, 9, "hits");
		// count gives one atomic item, so the hits hold a single value "3".
		assertEquals(1, hits.getSize());
		assertEquals("3", hits.getHits().get(0).getContent());
		assertEquals(Hit.TYPE_ATOMIC_VALUE, hits.getHits().get(0).getType());
	}

	@Test
	public void hitsKeepFromToAndCountTheWholeResult() throws Exception {
		// from 1 to 2 is inclusive, so it takes Secunda and Tertia, while getSize still counts all
		// three results.
		Hits hits = (Hits) evaluator.evaluate(XML, "//s", 1, 2, "hits");
		assertEquals(3, hits.getSize());
		assertEquals(2, hits.getHits().size());
		Hit second = hits.getHits().get(0);
		assertEquals("<s>Secunda</s>", second.getContent());
		assertEquals(Hit.TYPE_ELEMENT, second.getType());
		assertEquals("s", second.getName());
		assertEquals(1, second.getPage());
		// Secunda is the second s on page 1; Tertia, below, is the first s on page 2.
		assertEquals(2, second.getHitPagePosition());
		Hit third = hits.getHits().get(1);
		assertEquals(2, third.getPage());
		assertEquals(1, third.getHitPagePosition());
	}

	@Test
	public void hitsTakeTextNodesAndAtomicValues() throws Exception {
		// Text nodes get pages too: the third text node, Tertia, is on page 2.
		Hits hits = (Hits) evaluator.evaluate(XML, "//s/text()", 0, 9, "hits");
		assertEquals("Secunda", hits.getHits().get(1).getContent());
		assertEquals(2, hits.getHits().get(2).getPage());
		hits = (Hits) evaluator.evaluate(XML, "//s/string()", 0, 9, "hits");
		assertEquals(3, hits.getSize());
		assertEquals("Tertia", hits.getHits().get(2).getContent());
		assertEquals(Hit.TYPE_ATOMIC_VALUE, hits.getHits().get(2).getType());
	}

	@Test
	public void evaluateAsStringJoinsItems() throws Exception {
		assertEquals("<s>Prima</s><s>Secunda</s><s>Tertia</s>", evaluator.evaluateAsString(XML, "//s"));
		// The separator follows every item, including the last, and elements contribute their
		// string value.
		assertEquals("Prima|Secunda|Tertia|", evaluator.evaluateAsStringValueJoined(XML, "//s", "|"));
		assertEquals("Prima|Secunda|Tertia|", evaluator.evaluateAsStringValueJoined(XML, "//s/string()", "|"));
	}

	@Test(expected = ApplicationException.class)
	public void syntaxErrorIsAnApplicationException() throws Exception {
		// The unclosed parenthesis is a syntax error, and expected requires an
		// ApplicationException.
		evaluator.evaluate(XML, "count(//s");
	}

}

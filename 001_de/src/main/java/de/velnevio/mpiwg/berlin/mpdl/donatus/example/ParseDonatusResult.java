package de.velnevio.mpiwg.berlin.mpdl.donatus.example;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a Donatus morphology answer: value holds the forms of its lemmas, separated by blanks
 * (empty if the word is unknown).
 */
public class ParseDonatusResult extends DefaultHandler {
	public String value = "";

	public void startElement(String uri, String localName, String name, Attributes attrs) throws SAXException {
		if (name.equals("lemma")) {
			// The first form is taken as it is and each later one is joined with one blank, so
			// lemmas "a" and "b" give "a b".
			value = (value.length() == 0) ? attrs.getValue("form") : value + " " + attrs.getValue("form");
		}
	}
}

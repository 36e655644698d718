package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import java.util.ArrayList;

/**
 * A container of words in a wtag section, e.g. a sentence: &lt;s id="1"&gt;&lt;w&gt;...&lt;/w&gt;&lt;/s&gt;.
 * The tokens are written as they are, so a character reference in a token reaches Donatus as
 * that character.
 */
public class DonatusWtagContainer {
	private String name;
	private String id;
	private ArrayList<String> tokens;

	public DonatusWtagContainer(String name, String id, ArrayList<String> tokens) {
		this.name = name;
		this.id = id;
		this.tokens = tokens;
	}

	public String getXmlString() {
		// The name is the container element, e.g. "s". Each token becomes one w element in list
		// order, and an empty list gives an empty container.
		StringBuilder xmlString = new StringBuilder("<" + name + " id=\"" + id + "\">");
		for (int i = 0; i < tokens.size(); i++) {
			xmlString.append("<w>" + tokens.get(i) + "</w>");
		}
		xmlString.append("</" + name + ">");
		return xmlString.toString();
	}
}

package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import java.util.ArrayList;

/**
 * A wtag (word tag) document as Donatus reads it: one section per language, each holding the
 * containers (sentences) with their words.
 */
public class DonatusWtagDocument {
	private String locator;
	/**
	 * Sections are written in the order they were added.
	 */
	private ArrayList<DonatusWtagSection> sections = new ArrayList<DonatusWtagSection>();

	public DonatusWtagDocument(String locator) {
		this.locator = locator;
	}

	public String getLocator() {
		return locator;
	}

	public void addSection(DonatusWtagSection section) {
		sections.add(section);
	}

	/**
	 * For example: &lt;wtag locator="xxx"&gt;&lt;section lang="la"&gt;&lt;s id="1"&gt;&lt;w&gt;est&lt;/w&gt;&lt;/s&gt;&lt;/section&gt;&lt;/wtag&gt;
	 */
	public String getXmlString() {
		// The locator is written as it is. analyze(DonatusWtagDocument) uses it as the result's
		// document URI.
		StringBuilder xmlString = new StringBuilder("<wtag locator=\"" + locator + "\">");
		for (int i = 0; i < sections.size(); i++) {
			xmlString.append(sections.get(i).getXmlString());
		}
		xmlString.append("</wtag>");
		return xmlString.toString();
	}
}

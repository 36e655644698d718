/*
 * One language's part of a wtag document, rendered as a section element that wraps the XML of its
 * containers in the order they were added.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import java.util.ArrayList;

/**
 * The part of a wtag document in one language.
 */
public class DonatusWtagSection {
	private String language;
	private ArrayList<DonatusWtagContainer> containers = new ArrayList<DonatusWtagContainer>();

	public DonatusWtagSection(String language) {
		this.language = language;
	}

	public void addContainer(DonatusWtagContainer container) {
		containers.add(container);
	}

	/**
	 * For example, language "la" with one sentence gives <section lang="la"><s
	 * id="1">...</s></section>.
	 */
	public String getXmlString() {
		StringBuilder xmlString = new StringBuilder("<section lang=\"" + language + "\">");
		for (int i = 0; i < containers.size(); i++) {
			xmlString.append(containers.get(i).getXmlString());
		}
		xmlString.append("</section>");
		return xmlString.toString();
	}
}

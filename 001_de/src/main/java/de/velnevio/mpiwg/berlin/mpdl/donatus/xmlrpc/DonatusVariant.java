/*
 * One variant form of a lemma, holding its analyses in the order they are added and rendering them
 * inside a variant element.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import java.util.ArrayList;

/**
 * A variant form of a lemma with its analyses.
 */
public class DonatusVariant {
	private DonatusLemma lemma;
	private String type;
	private String form;
	private ArrayList<DonatusAnalysis> analyses = new ArrayList<DonatusAnalysis>();

	public DonatusVariant(DonatusLemma lemma, String type, String form) {
		this.lemma = lemma;
		this.type = type;
		this.form = form;
	}

	public DonatusLemma getLemma() {
		return lemma;
	}

	public String getType() {
		return type;
	}

	public String getForm() {
		return form;
	}

	public void addAnalysis(DonatusAnalysis analysis) {
		analyses.add(analysis);
	}

	public String getXmlString() {
		// For example, form "est" with two analyses gives <variant form="est">, then both
		// analyses' XML in order, then </variant>.
		String xmlString = "<variant form=\"" + form + "\">";
		for (int i = 0; i < analyses.size(); i++) {
			xmlString += analyses.get(i).getXmlString();
		}
		xmlString += "</variant>";
		return xmlString;
	}
}

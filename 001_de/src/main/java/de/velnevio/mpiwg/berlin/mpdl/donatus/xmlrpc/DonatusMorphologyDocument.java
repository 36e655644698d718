/*
 * Holds the morphology result for one document. Lemmas and variants are each kept in a map keyed
 * by their form, and the wtag bytes sent for analysis are stored beside them. A content handler
 * fills it through putLemma and putVariant. getXmlString writes it back out as a morphology
 * element built only from the lemmas, each of which renders itself.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The morphology Donatus answers for a document: its lemmas and their variants, each by form,
 * together with the wtag document that was analysed.
 */
public class DonatusMorphologyDocument {
	private String docUri;
	private byte[] wtagBytes;
	/**
	 * Insertion-ordered, so lemmas are written in the order they were first put. Putting a second
	 * lemma with the same form replaces the first but keeps its place.
	 */
	private LinkedHashMap<String, DonatusLemma> lemmas = new LinkedHashMap<String, DonatusLemma>();
	private LinkedHashMap<String, DonatusVariant> variants = new LinkedHashMap<String, DonatusVariant>();

	public DonatusMorphologyDocument(String docUri) {
		this.docUri = docUri;
	}

	public String getDocUri() {
		return docUri;
	}

	public void putLemma(DonatusLemma lemma) {
		lemmas.put(lemma.getForm(), lemma);
	}

	/**
	 * A form that is a variant of several lemmas keeps the variant registered first.
	 */
	public void putVariant(DonatusVariant variant) {
		variants.putIfAbsent(variant.getForm(), variant);
	}

	public DonatusLemma getLemma(String form) {
		return lemmas.get(form);
	}

	public DonatusVariant getVariant(String form) {
		return variants.get(form);
	}

	/**
	 * Copies the values, so changing the returned list leaves the document unchanged.
	 */
	public ArrayList<DonatusLemma> getLemmas() {
		return new ArrayList<DonatusLemma>(lemmas.values());
	}

	public ArrayList<DonatusVariant> getVariants() {
		return new ArrayList<DonatusVariant>(variants.values());
	}

	public byte[] getDocumentBytes() {
		return getXmlString().getBytes(StandardCharsets.UTF_8);
	}

	public byte[] getWtagBytes() {
		return wtagBytes;
	}

	public void setWtagBytes(byte[] wtagBytes) {
		this.wtagBytes = wtagBytes;
	}

	public String getXmlString() {
		StringBuilder xmlString = new StringBuilder("<morphology xmlns=\"http://archimedes.fas.harvard.edu/ns/morphology/3\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
		ArrayList<DonatusLemma> lemmaList = getLemmas();
		for (int i = 0; i < lemmaList.size(); i++) {
			xmlString.append(lemmaList.get(i).getXmlString());
		}
		xmlString.append("</morphology>");
		return xmlString.toString();
	}

	@Override
	public String toString() {
		return this.getXmlString();
	}
}

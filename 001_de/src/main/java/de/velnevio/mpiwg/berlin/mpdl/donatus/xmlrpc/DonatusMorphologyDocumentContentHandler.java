/*
 * Builds a DonatusMorphologyDocument as SAX events stream in. startElement creates lemmas,
 * variants and analyses, and endElement clears the matching current-element field. The fields
 * lemma, variant and definition hold the element being read and are null outside it. So a
 * definition or variant outside a lemma, or an analysis outside a variant, is ignored.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a morphology document (&lt;morphology&gt;&lt;lemma form lang&gt;&lt;definition/&gt;&lt;variant
 * form&gt;&lt;analysis desc/&gt;&lt;/variant&gt;&lt;/lemma&gt;...) into a DonatusMorphologyDocument. Context forms
 * are skipped.
 */
public class DonatusMorphologyDocumentContentHandler extends DefaultHandler {
	private String language;
	private DonatusMorphologyDocument result;
	private DonatusLemma lemma;
	private DonatusVariant variant;
	private StringBuilder definition;

	/**
	 * The language is taken for lemmas without a lang attribute.
	 */
	public DonatusMorphologyDocumentContentHandler(String docUri, String language) {
		this.language = language;
		this.result = new DonatusMorphologyDocument(docUri);
	}

	public DonatusMorphologyDocument getResult() {
		return result;
	}

	public void startElement(String uri, String localName, String name, Attributes attrs) throws SAXException {
		if (name.equals("lemma")) {
			String lang = attrs.getValue("lang");
			if (lang == null) {
				lang = language;
			}
			// The lemma is registered at its start tag. A later lemma of the same form replaces it
			// in the document, so two <lemma form="est"> elements leave only the second.
			lemma = new DonatusLemma(result, lang, DonatusConstants.TYPE_DONATUS, attrs.getValue("form"));
			result.putLemma(lemma);
		} else if (name.equals("definition") && lemma != null) {
			definition = new StringBuilder();
		} else if (name.equals("variant") && lemma != null) {
			variant = new DonatusVariant(lemma, DonatusConstants.TYPE_DONATUS, attrs.getValue("form"));
			// the lemma already has a variant of its own form: its analyses go there
			for (DonatusVariant v : lemma.getVariants(DonatusConstants.TYPE_DONATUS)) {
				if (v.getForm().equals(variant.getForm())) {
					variant = v;
				}
			}
			lemma.addVariant(variant);
		} else if (name.equals("analysis") && variant != null) {
			variant.addAnalysis(new DonatusAnalysis(attrs.getValue("desc"), attrs.getValue("xlink:type")));
		}
	}

	public void characters(char[] c, int start, int length) throws SAXException {
		if (definition != null) {
			// SAX may deliver one text in several chunks, so they are gathered until the
			// definition's end tag.
			definition.append(c, start, length);
		}
	}

	public void endElement(String uri, String localName, String name) throws SAXException {
		if (name.equals("lemma")) {
			lemma = null;
		} else if (name.equals("definition") && definition != null) {
			lemma.setDefinition(definition.toString());
			definition = null;
		} else if (name.equals("variant")) {
			variant = null;
		}
	}
}

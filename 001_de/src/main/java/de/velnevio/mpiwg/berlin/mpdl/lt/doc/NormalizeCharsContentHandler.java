package de.velnevio.mpiwg.berlin.mpdl.lt.doc;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlNormalizer;
import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlTokenizer;
import de.velnevio.mpiwg.berlin.mpdl.lt.doc.regularization.RegularizationManager;
import de.velnevio.mpiwg.berlin.mpdl.util.StringUtilEscapeChars;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.Token;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Content Handler that rebuilds a parsed xml fragment and passes each of its texts through the
 * given normalize functions, in their order: "reg" replaces the original spellings by their
 * regularized forms (RegularizationManager), "norm" normalizes the text (MpdlNormalizer).
 * Other function names change nothing.
 */
public class NormalizeCharsContentHandler implements ContentHandler {

	private String[] normalizeFunctions;                   // names of the normalize functions
	private String language;                               // language of the fragment
	private RegularizationManager regManager;
	private StringBuilder xmlFragment = new StringBuilder();  // the rebuilt fragment
	private StringBuilder text = new StringBuilder();      // text since the last tag (SAX may split it)
	private String xmlnsString = "";                       // namespace declarations of the next start tag

	/**
	 * Constructs a new ContentHandler to normalize the texts of a fragment.
	 * 
	 * @param normalizeFunctions    names of the normalize functions, e.g. {"reg", "norm"}
	 * @param language              language of the fragment
	 */
	public NormalizeCharsContentHandler(String[] normalizeFunctions, String language) 
			throws ApplicationException {
		this.normalizeFunctions = normalizeFunctions;
		this.language = language;
		this.regManager = RegularizationManager.getInstance();
	}

	/**
	 * @return the rebuilt xml fragment with the normalized texts
	 */
	public String getXmlFragment() {
		return xmlFragment.toString();
	}

	@Override
	public void startDocument() throws SAXException {
		// ignored
	}

	@Override
	public void endDocument() throws SAXException {
		writeText();
	}

	@Override
	public void characters(char[] c, int start, int length) throws SAXException {
		// Text is only gathered here and normalized at the next tag or at the end, so a word that
		// SAX splits over several calls is seen whole.
		text.append(c, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] c, int start, int length) throws SAXException {
		// Ignorable whitespace is kept as text, so the fragment keeps its layout.
		text.append(c, start, length);
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		// ignored
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		// ignored
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// Prefix mappings arrive before the startElement of their element, so they are gathered
		// and written on the next start tag.
		String xmlnsName = prefix.equals("") ? "xmlns" : "xmlns:" + prefix;
		xmlnsString = xmlnsString + " " + xmlnsName + "=\"" + StringUtilEscapeChars.forXML(uri) + "\"";
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		// ignored
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		// ignored
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attrs) throws SAXException {
		// Pending text is written first so it stays before this tag in the fragment.
		writeText();
		String attrString = "";   // xml string from attributes
		for (int i = 0; i < attrs.getLength(); i++) {
			// Attribute values are escaped but not normalized.
			attrString = attrString + " " + attrs.getQName(i) + "=\"" + StringUtilEscapeChars.forXML(attrs.getValue(i)) + "\"";
		}
		// The qualified name is used, so prefixes come out as they are in the source.
		xmlFragment.append("<" + name + xmlnsString + attrString + ">");
		// Declarations belong only to the element just written.
		xmlnsString = "";
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		writeText();
		xmlFragment.append("</" + name + ">");
	}

	/**
	 * Writes the text gathered since the last tag, normalized and escaped.
	 */
	private void writeText() throws SAXException {
		// With no text since the last tag, nothing is written, not even an empty string.
		if (text.length() == 0)
			return;
		String textStr = text.toString();
		text.setLength(0);
		try {
			// Functions run in array order, each on the output of the one before. With "norm"
			// before "reg", the regularizations are looked up in the normalized text.
			for (int i = 0; i < normalizeFunctions.length; i++) {
				String function = normalizeFunctions[i];
				if (function.equals("reg"))
					textStr = regularize(textStr);
				else if (function.equals("norm"))
					textStr = new MpdlNormalizer(language).normalize(textStr);
			}
		} catch (ApplicationException e) {
			throw new SAXException(e);
		}
		// Escaping comes after normalizing, so the functions see the plain text.
		xmlFragment.append(StringUtilEscapeChars.forXML(textStr));
	}

	/**
	 * Replaces each word of the text that has a regularization by its regularized form.
	 */
	private String regularize(String textStr) throws ApplicationException {
		StringBuilder result = new StringBuilder();
		int pos = 0;  // end of the text already copied
		try {
			MpdlTokenizer tokenizer = new MpdlTokenizer(new StringReader(textStr), language);
			for (Token t = tokenizer.next(); t != null; t = tokenizer.next()) {
				// The lookup uses the exact text between the token's offsets, not the token's
				// term.
				String regNorm = regManager.getRegNormByOrig(language, textStr.substring(t.startOffset(), t.endOffset()));
				if (regNorm != null) {
					// Text between tokens and tokens without a regularization are copied
					// unchanged. For example, "vnd das" with vnd mapped to und gives "und das".
					result.append(textStr, pos, t.startOffset());
					result.append(regNorm);
					pos = t.endOffset();
				}
			}
		} catch (IOException e) {
			throw new ApplicationException(e);
		}
		// This copies the rest after the last replaced token. With no replacement it is the whole
		// text.
		result.append(textStr.substring(pos));
		return result.toString();
	}
}

package de.velnevio.mpiwg.berlin.mpdl.lt.doc;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.general.Transcoder;
import de.velnevio.mpiwg.berlin.mpdl.util.StringUtilEscapeChars;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Content Handler that iterates through a xml-based Archimedes document and
 * transcodes the Greek characters in foreign elements (like <foreign lang="greek"/>) to a 
 * different encoding like Unicode
 *
 */
public class ArchimedesDocForeignLangContentHandler implements ContentHandler {

	/**
	 * Holds declarations reported before the next start tag. They are written on that tag and then
	 * cleared.
	 */
	private String xmlnsString = "";                        // xmlns string of current element
	private File outputFile;                                // target output file
	private OutputStream out;                               // output stream
	private Element currentElement;                         // current element which is parsed from XML parser
	/**
	 * Set on a `foreign` element whose lang is "greek". It is cleared only when an element named
	 * `foreign` ends, so nested elements inside it are transcoded too.
	 */
	private boolean currentElementIsForeign = false;        // if current element contains typical Archimedes foreign tag, like <foreign>
	
	/**
	 * Constructs a new ContentHandler to transcode the Greek foreign texts.
	 * 
	 * @param outputFile    target output file
	 */
	public ArchimedesDocForeignLangContentHandler (File outputFile) 
			throws ApplicationException {
		
		this.outputFile = outputFile;
	}

	@Override
	public void startDocument() throws SAXException {
		try {
			// Creates or truncates the output file when parsing starts. Failure aborts the parse.
			out = new BufferedOutputStream(new FileOutputStream(outputFile));
			// add default xml header
			write("<?xml version=\"1.0\"?>\n");
		} catch (FileNotFoundException e) {
			throw new SAXException (e);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		  // Close errors are ignored because every write has already been flushed.
		  try {
			    if (out != null) {
			    	out.close();
			    }
		  } catch (Exception e) {}
	}

	@Override
	public void characters(char[] c, int start, int length) throws SAXException {
		// Copies just the slice, since the parser may reuse its buffer after the call.
		char[] cCopy = new char[length];
		System.arraycopy(c, start, cCopy, 0, length);
		String charactersStr = String.valueOf(cCopy);
		
		if (charactersStr != null) {
			String elemName = null;
			if (currentElement != null) {
				elemName = currentElement.name;
			}
			// Only the foreign flag decides whether to transcode, not the element's language. The
			// source is always taken to be betacode.
			if (!isArchMetadata(elemName) && currentElementIsForeign) {  // foreign characters must be transcoded
				try {
					charactersStr = transcodeFromBetaCode2Unicode(charactersStr);
				} catch (ApplicationException e) {
					throw new SAXException (e);
				}
			}
			// Escaping happens after transcoding so that escape sequences never reach the
			// transcoder.
			charactersStr = StringUtilEscapeChars.forXML(charactersStr);
			
			if (currentElement != null) {
				// Holds only the last text chunk, because SAX may split text.
				currentElement.value = charactersStr;
			}
			write(charactersStr);
		}
	}

	@Override
	public void ignorableWhitespace(char[] c, int start, int length) throws SAXException {
		// ignored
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
		// the default namespace is reported with the empty prefix and declared without a colon
		xmlnsString = xmlnsString + (prefix.equals("") ? "xmlns" : "xmlns:" + prefix) + "=" + "\"" + 
					  uri + "\" ";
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
		// The new element inherits the enclosing element's language. This works only while no
		// sibling has ended, because every end tag resets currentElement to null.
		Element newElement = new Element(null, name); 
		if (currentElement != null && currentElement.language != null) {
			newElement.language = currentElement.language;
		}
		currentElement = newElement;
		
		int attrSize = attrs.getLength();
		String attrString = "";   // xml string from attributes
		
		for (int i = 0; i < attrSize; i++) {
			String attrQName = attrs.getQName(i);
			String attrValue = attrs.getValue(i);
			attrValue = StringUtilEscapeChars.forXML(attrValue);
			
			if (attrQName != null && attrQName.equals("lang")) {
				if (attrValue != null) {
					currentElement.language = attrValue;
				}
			}			
			
			// The value "greek" is written out as "grc" only on `foreign` elements. The element's
			// own language keeps "greek", which isGreek also accepts.
			if (name.equals("foreign") && attrQName.equals("lang") && attrValue.equals("greek")){ // rewrite to "grc"
				currentElementIsForeign = true;
				attrString = attrString + " " + attrQName + "=" + "\"" + "grc" + "\"";
			} else {
				attrString = attrString + " " + attrQName + "=" + "\"" + attrValue + "\"";
			}
		}
		currentElement.attrString = attrString;
		
		if (xmlnsString.equals("")) { // no namespace declarations available
			write("<" + name + attrString + ">");
		} else {
			currentElement.xmlnsString = xmlnsString;
			write("<" + name + " " + xmlnsString + attrString + ">");
		}
		// Declarations belong only to the element just written.
		xmlnsString = "";
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Any closing `foreign` clears the flag, including a nested one.
		if (name.equals("foreign")) {
			currentElementIsForeign = false;
		}
		
		currentElement = null;
		write("</" + name + ">");
	}
	
    /**
     * Writes a string to the output target.
     * 
     * @param outStr   the string to write 
     * @throws SAXException
     */
    private void write (String outStr) throws SAXException {
		try {
			// Output is always UTF-8, which matches the header that declares no encoding.
			byte[] bytes = outStr.getBytes("utf-8");
			out.write(bytes, 0, bytes.length); 
			// Flushed per write so that the output is complete up to the last event.
			out.flush();
		} catch (IOException e){
			throw new SAXException (e);
		}
    }
    
	// Transcode from BetaCode -> Unicode
	/**
	 * Transcodes a string from betacode to unicode.
	 * 
	 * @param   inputStr    input string
	 * @return  transcoded output string
	 */
	private String transcodeFromBetaCode2Unicode (String inputStr) 
		throws ApplicationException {
		Transcoder transcoder = Transcoder.getInstance();
		return transcoder.transcodeFromBetaCode2Unicode(inputStr);
	}
	
	/**
	 * Tests whether the element name is one of the Archimedes metadata elements.
	 * 
	 * @param elemName    element name
	 * @return <code>true</code>, if this element is an Archimedes metadata element
	 */
	private boolean isArchMetadata (String elemName) {
		boolean isArchMetadata = false;
		
		if (elemName == null) {
			return false;
		}

		// Matching ignores case and surrounding whitespace.
		String elName = elemName.toLowerCase().trim();
		
		if (elName.equals("info") ||
		    elName.equals("author") || 
	 	    elName.equals("title") || 
	 	    elName.equals("date") || 
	 	    elName.equals("place") || 
		    elName.equals("translator") || 
	 	    elName.equals("lang") || 
	 	    elName.equals("cvs_file") || 
	 	    elName.equals("cvs_version") || 
		    elName.equals("comments") ||
		    elName.equals("locator")) {
			isArchMetadata = true;
		}
		return isArchMetadata;
	}
	
	private class Element {
		String name;
		String language;
		String xmlnsString;
		String attrString;
		String value;
		
		Element (String language, String name) {
			this.language = language;
			this.name = name;
		}
		
		boolean isGreek() {
			boolean isGreek = false;
			// Accepts the code "el" as well as the source value "greek" and its rewritten form
			// "grc".
			if (language != null && (language.equals("el") || language.equals("greek") || language.equals("grc"))) {
				isGreek = true;
			}
			return isGreek;
		}
	}
}

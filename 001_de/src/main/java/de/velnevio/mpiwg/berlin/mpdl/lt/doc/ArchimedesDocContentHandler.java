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
 * transcodes the original characters to a different encoding like Unicode
 *
 */
public class ArchimedesDocContentHandler implements ContentHandler {

	/**
	 * Collects the namespace declarations that SAX reports before the next start tag. They are
	 * written on that tag and then cleared, e.g. prefix "a" with URI "u" adds `xmlns:a="u" ` with
	 * a trailing space.
	 */
	private String xmlnsString = "";                        // xmlns string of current element
	private File outputFile;                                // target output file
	private String language;                                // the language in which this document is written
	private String fromEncoding;                            // encoding from which normalized text must be transcoded
	private String toEncoding;                              // encoding to which normalized text must be transcoded
	private OutputStream out;                               // output stream
	/**
	 * This is not a stack: it holds the most recently started element and is set to null at every
	 * end tag. Text after a child's end tag therefore sees no element.
	 */
	private Element currentElement;                         // current element which is parsed from XML parser
	
	/**
	 * Constructs a new ContentHandler to transcode the Greek or Arabic texts.
	 * 
	 * @param outputFile    target output file
	 */
	public ArchimedesDocContentHandler (String language, String fromEncoding, String toEncoding, File outputFile) 
			throws ApplicationException {
		
		this.language = language;
		this.outputFile = outputFile;
		this.fromEncoding = fromEncoding;
		this.toEncoding = toEncoding;
	}

	public void startDocument() throws SAXException {
		try {
			// The output file is created or truncated only when parsing starts. An open failure is
			// wrapped so that the parser aborts.
			out = new BufferedOutputStream(new FileOutputStream(outputFile));
			// add default xml header
			write("<?xml version=\"1.0\"?>\n");
		} catch (FileNotFoundException e) {
			throw new SAXException (e);
		}
	}

	/**
	 * Errors on close are ignored. Every write has already been flushed, so close only releases
	 * the file.
	 */
	public void endDocument() throws SAXException {
		  try {
			    if (out != null) {
			    	out.close();
			    }
		  } catch (Exception e) {}
	}

	/**
	 * The parser may reuse the array after this call returns, so only the given slice is copied
	 * into an own string.
	 */
	public void characters(char[] c, int start, int length) throws SAXException {
		char[] cCopy = new char[length];
		System.arraycopy(c, start, cCopy, 0, length);
		String charactersStr = String.valueOf(cCopy);
		
		if (charactersStr != null) {
			String elemName = null;
			if (currentElement != null) {
				elemName = currentElement.name;
			}
			// Text is transcoded unless it is inside a metadata element. It must also belong to no
			// element, or to one whose language is exactly "el" or "ar". Any other encoding pair
			// leaves the text unchanged.
			if (!isArchMetadata(elemName) &&
			    (currentElement == null ||
				 currentElement.isGreek() ||
				 currentElement.isArabic())) {  // characters must be transcoded
				try {
					if (fromEncoding.equals("betacode") && 
						toEncoding.equals("unicode")) {  
						charactersStr = transcodeFromBetaCode2Unicode(charactersStr);
					} else if (fromEncoding.equals("buckwalter") &&
							   toEncoding.equals("unicode")) {
						charactersStr = transcodeFromBuckwalter2Unicode(charactersStr);
					}
				} catch (ApplicationException e) {
					throw new SAXException (e);
				}
			}
			// The parser delivered the text unescaped, so it must be escaped again before it is
			// written as markup. Escaping after transcoding keeps the escape sequences out of the
			// transcoder's input.
			charactersStr = StringUtilEscapeChars.forXML(charactersStr);
			
			if (currentElement != null) {
				// SAX may split one text node over several calls, so this holds only the last
				// chunk.
				currentElement.value = charactersStr;
			}
			write(charactersStr);
		}
	}

	public void ignorableWhitespace(char[] c, int start, int length) throws SAXException {
		// ignored
	}

	public void processingInstruction(String target, String data) throws SAXException {
		// ignored
	}

	public void setDocumentLocator(Locator locator) {
		// ignored
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// the default namespace is reported with the empty prefix and declared without a colon
		xmlnsString = xmlnsString + (prefix.equals("") ? "xmlns" : "xmlns:" + prefix) + "=" + "\"" + 
					  uri + "\" ";
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		// ignored
	}

	public void skippedEntity(String name) throws SAXException {
		// ignored
	}

	public void startElement(String uri, String localName, String name, Attributes attrs) throws SAXException {	
		// The element starts with the document's language. A "lang" attribute overrides it.
		currentElement = new Element(language, name);
		
		int attrSize = attrs.getLength();
		String attrString = "";   // xml string from attributes
		
		for (int i = 0; i < attrSize; i++) {
			String attrQName = attrs.getQName(i);
			String attrValue = attrs.getValue(i);
			// The value is escaped before it is compared with a language code. A value containing
			// escapable characters therefore never equals "el" or "ar".
			attrValue = StringUtilEscapeChars.forXML(attrValue);
			
			attrString = attrString + " " + attrQName + "=" + "\"" + attrValue + "\"";
			
			if (attrQName != null && attrQName.equals("lang")) {
				if (attrValue != null) {
					currentElement.language = attrValue;
				}
			}			
		}
		currentElement.attrString = attrString;
		
		// Declarations are written before the attributes. Because attrString starts with a space,
		// the result looks like `<a xmlns:p="u"  x="1">`.
		if (xmlnsString.equals("")) { // no namespace declarations available
			write("<" + name + attrString + ">");
		} else {
			currentElement.xmlnsString = xmlnsString;
			write("<" + name + " " + xmlnsString + attrString + ">");
		}
		// Reset so that declarations appear only on the element they were reported for.
		xmlnsString = "";
	}

	public void endElement(String uri, String localName, String name) throws SAXException {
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
			// Output is always UTF-8. The header declares no encoding, and XML then defaults to
			// UTF-8.
			byte[] bytes = outStr.getBytes("utf-8");
			out.write(bytes, 0, bytes.length); 
			// Flushing every write keeps the file complete up to the last event, even if parsing
			// later fails.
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
	
	// Transcode from Buckwalter -> Unicode
	/**
	 * Transcodes a string from Buckwalter to unicode.
	 * 
	 * @param   inputStr    input string
	 * @return  transcoded output string
	 */
	private String transcodeFromBuckwalter2Unicode (String inputStr) 
		throws ApplicationException {
		Transcoder transcoder = Transcoder.getInstance();
		return transcoder.transcodeFromBuckwalter2Unicode(inputStr);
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

		// The match ignores case and surrounding whitespace, so " Author" counts as metadata.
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
			if (language != null && language.equals("el")) {
				isGreek = true;
			}
			return isGreek;
		}
		
		boolean isArabic() {
			boolean isArabic = false;
			if (language != null && language.equals("ar")) {
				isArabic = true;
			}
			return isArabic;
		}
	}
}

/*
 * Wraps a Saxon processor to parse XML and run XQuery against a document given as a string or a
 * URL. The result comes back as a raw XdmValue, a concatenated string, delimiter-joined text or a
 * windowed Hits list. The short overloads pass to the two five-argument evaluate methods. These
 * compile the query, bind the document as the context source, evaluate it and then dispatch on a
 * returnType keyword. One Processor and one XQueryCompiler, made in the constructor, serve every
 * call. For hit conversion, each node result is located by counting preceding pb elements for its
 * page and same-named elements back to the nearest pb for its place on that page.
 */
package de.velnevio.mpiwg.berlin.mpdl.xml.xquery;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.SAXParseException;

public class XQueryEvaluator {

	private Processor proc;
	private XQueryCompiler xcomp;

	public XQueryEvaluator() {
		// The false argument asks for no licensed-edition features, so only the open-source Saxon
		// capabilities are available.
		proc = new Processor(false);
		xcomp = proc.newXQueryCompiler();
	}

	public XdmNode parse(URL xmlUrl) throws ApplicationException {
		try {
			DocumentBuilder builder = proc.newDocumentBuilder();
			return builder.build(new StreamSource(xmlUrl.toString()));
		} catch (SaxonApiException e) {
			String message = e.getMessage();
			Throwable t = e.getCause();
			if (t instanceof XPathException) {
				XPathException xPathException = ((XPathException) t);
				Throwable ex = xPathException.getException();
				if (ex instanceof SAXParseException) {
					SAXParseException parseException = (SAXParseException) ex;
					int line = parseException.getLineNumber();
					int col = parseException.getColumnNumber();
					message = "Line: " + line + ", Column: " + col + ": " + e.getMessage();
				}	
			}
			String src = xmlUrl.toString();
			throw new ApplicationException( "Your source file (" + src + ") is not valid: " + message);
		}
	}

	public Hits evaluate(URL xmlDoc, String xQuery, int start, int end ) throws ApplicationException {
		// The "hits" keyword routes the result through toHits, where start and end are zero-based,
		// inclusive item indices.
		return (Hits)evaluate(xmlDoc, xQuery, start, end , "hits");
	}

	
	public XdmValue evaluate(String xmlDataStr, String xQuery) throws ApplicationException {
		// The 0 to 9 window is only read by the "hits" conversion, so it has no effect on the
		// value returned here.
		return (XdmValue)evaluate(xmlDataStr, xQuery , 0, 9, "XdmValue");
	}
	
	public XdmValue evaluate(URL xmlDataUrl, String xQuery) throws ApplicationException {
		return (XdmValue)evaluate(xmlDataUrl, xQuery , 0, 9, "XdmValue");
	}
	
	public String evaluateAsString(String xmlDataStr, String xQuery ) throws ApplicationException {
		Object obj = evaluate(xmlDataStr, xQuery , 0, 9, "string");
		// A null result means toString met an empty sequence.
		if (obj != null) return (String)obj;
		else return null;
	}
	
	public String evaluateAsString(URL xmlDataUrl, String xQuery ) throws ApplicationException {
		Object obj = evaluate(xmlDataUrl, xQuery , 0, 9, "string");
		if (obj != null) return (String)obj;
		else return null;
	}
	
	public String evaluateAsStringValueJoined(String xmlDataStr, String xQuery) throws ApplicationException {
		return evaluateAsStringValueJoined(xmlDataStr, xQuery, " ");
	}

	public String evaluateAsStringValueJoined(URL xmlDataUrl, String xQuery) throws ApplicationException {
		return evaluateAsStringValueJoined(xmlDataUrl, xQuery, " ");
	}
	
	/**
	 * The delimiter goes to stringJoin, which returns null for an empty result and an unjoined
	 * string for a single atomic value.
	 */
	public String evaluateAsStringValueJoined(String xmlDataStr, String xQuery, String delim) throws ApplicationException {
		XdmValue xdmValue =  (XdmValue)evaluate(xmlDataStr, xQuery , 0, 9, "XdmValue");
		return stringJoin(xdmValue, delim);
	}
	
	public String evaluateAsStringValueJoined(URL xmlDataUrl, String xQuery, String delim) throws ApplicationException {
		XdmValue xdmValue =  (XdmValue)evaluate(xmlDataUrl, xQuery , 0, 9, "XdmValue");
		return stringJoin(xdmValue, delim);
	}

	public Object evaluate(String xmlDataStr, String xQuery, int start, int end, String returnType ) throws ApplicationException {
		
		try {		
			StringReader reader = new StringReader(xmlDataStr);
			StreamSource streamSource = new StreamSource(reader);
			// The query text is compiled again on every call; no executable is kept between calls.
			XQueryExecutable query = xcomp.compile(xQuery);
			Serializer serializer = proc.newSerializer();
			serializer.setOutputWriter(new StringWriter());
			net.sf.saxon.s9api.XQueryEvaluator evaluator = query.load();
			evaluator.setSource(streamSource);
			XdmValue value = evaluator.evaluate();
			// Here a null or unknown returnType yields the raw XdmValue, whereas the URL overload
			// below yields null in that case.
			Object returnValue = value;
			if (returnType != null && returnType.equals("string")) {
				returnValue = toString(value);
			} else if (returnType != null && returnType.equals("XdmValue")) {
				returnValue = value;
			}  else if (returnType != null && returnType.equals("hits")) {
				returnValue = toHits(value, start, end);
			}
			return returnValue;
		} catch (SaxonApiException e) {
			throw new ApplicationException(e);
		}
	}
	
	public Object evaluate(URL xmlDataUrl, String xQuery, int start, int end, String returnType ) throws ApplicationException {
		
		try {		
			StreamSource streamSource = new StreamSource(xmlDataUrl.toString());
			XQueryExecutable query = xcomp.compile(xQuery);
			Serializer serializer = proc.newSerializer();
			serializer.setOutputWriter(new StringWriter());
			net.sf.saxon.s9api.XQueryEvaluator evaluator = query.load();
			evaluator.setSource(streamSource);
			XdmValue value = evaluator.evaluate();
			// Unlike the string-source overload, a null or unrecognised returnType makes this
			// method return null.
			Object returnValue = null;
			if (returnType != null && returnType.equals("string")) {
				returnValue = toString(value);
			} else if (returnType != null && returnType.equals("XdmValue")) {
				returnValue = value;
			}  else if (returnType != null && returnType.equals("hits")) {
				returnValue = toHits(value, start, end);
			}
			return returnValue;
		} catch (SaxonApiException e) {
			throw new ApplicationException(e);
		}
	}


	private Hits toHits(XdmValue value, int start, int end) throws ApplicationException {
		Hits hits = null;
		// A lone atomic result becomes exactly one hit with size 1; start and end are stored but
		// select nothing.
		if (value instanceof XdmAtomicValue) {
			String strValue = ((XdmAtomicValue)value).getStringValue();
			ArrayList<Hit> hitList = new ArrayList<Hit>();
			Hit hit = new Hit(strValue);
			hit.setType(Hit.TYPE_ATOMIC_VALUE);
			hitList.add(hit);
			hits = new Hits(hitList, start, end);
			hits.setSize(1);
		} else {
			Iterator<XdmItem> iterator = value.iterator();
			int size = value.size();
			if (size > 0) {
				ArrayList<Hit> hitList = new ArrayList<Hit>();
				int i = 0;
				// Items after index end are never read, and items before start are counted but
				// skipped, so with start 10 and end 19 at most ten hits are built while size still
				// records the full sequence length; an empty sequence leaves hits null.
				while (iterator.hasNext() && i <= end) {
					XdmItem item = iterator.next();
					// An atomic item of a sequence is a hit of its string value, as a single atomic
					// value is.
					if (i >= start && item.isAtomicValue()) {
						Hit hit = new Hit(item.getStringValue());
						hit.setType(Hit.TYPE_ATOMIC_VALUE);
						hitList.add(hit);
					} else if (i >= start) {
						XdmNode node = (XdmNode)item;
						ArrayList<XdmNode> list = getPreceding(node, "pb");
						// The page is the number of pb elements before the node in document order,
						// so a node after the third pb gets page 3 and one before any pb gets page
						// 0.
						int page = list.size();
						// Text and other nodes without a name have no name.
						String name = (node.getNodeName() != null) ? node.getNodeName().getLocalName() : null;
						String kind = node.getNodeKind().name();
						// The position counts same-named elements back to the nearest preceding
						// pb, plus one, so the second p after a pb gets 2; with a null name
						// nothing matches and the position is 1.
						int hitPagePosition = getPrecedingUntil(node, name, "pb").size() + 1;
						// Whitespace runs in front of namespace declarations in the serialized
						// node are collapsed to one space.
						String xml = item.toString().replaceAll("[ \n\t]+xmlns", " xmlns");
						Hit hit = new Hit(xml);
						hit.setPage(page);
						hit.setName(name);
						if (kind != null && kind.equals("ELEMENT")) hit.setType(Hit.TYPE_ELEMENT);
						else if (kind != null && kind.equals("ATTRIBUTE")) hit.setType(Hit.TYPE_ATTRIBUTE);
						// Only element hits carry a page position; attribute and other node hits
						// keep whatever Hit sets by default.
						if (hit.getType() == Hit.TYPE_ELEMENT) hit.setHitPagePosition(hitPagePosition);
						hitList.add(hit);
					}
					i++;
				}
				hits = new Hits(hitList, start, end);
				hits.setSize(size);
			}
		}
		return hits;	
	}

	private String toString(XdmValue value) {
		String returnValue = null;
		// A sequence is concatenated from each item's toString with no separator, so node items
		// appear as serialized XML; an empty sequence returns null.
		if (value instanceof XdmAtomicValue) {
			returnValue = ((XdmAtomicValue)value).getStringValue();
		} else {
			Iterator<XdmItem> iterator = value.iterator();
			int size = value.size();
			if (size > 0) {
				StringBuffer stringBuffer = new StringBuffer();
				while (iterator.hasNext()) {
					XdmItem item = iterator.next();
					String strValue = item.toString();
					stringBuffer.append(strValue);
				}
				returnValue = stringBuffer.toString();
			}
		}
		return returnValue;	
	}

	/**
	 * Text is trimmed and appended without a delimiter. Each child element's joined text, and each
	 * atomic value of a sequence, is followed by the delimiter, so <a>x<b>y</b></a> with " " gives
	 * "xy ". Comments and other node kinds are skipped.
	 */
	private String stringJoin(XdmValue value, String delim) {
		// A single atomic value is returned as is, with no trailing delimiter.
		if (value == null || (value instanceof XdmEmptySequence)) return null;
		else if (value instanceof XdmAtomicValue) {
			return ((XdmAtomicValue)value).getStringValue();
		}
		StringBuffer buf = new StringBuffer();
		Iterator<? extends XdmItem> iterator = null;
		// For a node, the walk starts at its children, so the node's own name never appears, and
		// an element without children yields an empty string rather than null.
		if (value instanceof XdmNode) {
			XdmNode node = (XdmNode)value;
			iterator = node.axisIterator(Axis.CHILD);
		} else if (value instanceof XdmValue) {
			iterator = value.iterator();
		}
		while (iterator.hasNext()) {
			XdmItem item = iterator.next();
			if (item.isAtomicValue()) {
				buf.append(item.getStringValue());
				buf.append(delim);
				continue;
			}
			XdmNode node = (XdmNode)item;
			XdmNodeKind kind = node.getNodeKind();
			if (kind == XdmNodeKind.TEXT) {
				String text = node.getStringValue().trim();
				buf.append(text);
			} else if (kind == XdmNodeKind.ELEMENT) {
				// The recursion descends through nested elements, so every level adds its own
				// trailing delimiter; <a><b><c>z</c></b></a> with " " gives "z  ".
				String joinValue = stringJoin(node,delim);
				buf.append(joinValue);
				buf.append(delim);	
			} 
		}
		return buf.toString();
	}

	/**
	 * Matching uses the local name only, so namespaces are ignored; the preceding axis excludes
	 * ancestors, and unnamed nodes such as text and comments are skipped.
	 */
	private ArrayList<XdmNode> getPreceding(XdmNode node, String nodeName) {
		ArrayList<XdmNode> precedingList = null;
		XdmSequenceIterator it = node.axisIterator(Axis.PRECEDING);
		if (it != null) {
			precedingList = new ArrayList<XdmNode>();
			while (it.hasNext()) {
				XdmNode precedingNode = (XdmNode) it.next();
				QName qName = precedingNode.getNodeName();
				if (qName != null) {
					String elementName = qName.getLocalName();
					if (elementName != null && elementName.equals(nodeName)) {
						precedingList.add(precedingNode);
					}
				}
			}
		}
		return precedingList;
	}

	/**
	 * The loop relies on the preceding axis yielding the nearest nodes first, so the break stops
	 * at the closest untilElementName; a node matching both names is added before the loop stops.
	 */
	private ArrayList<XdmNode> getPrecedingUntil(XdmNode node, String elementName, String untilElementName) {
		ArrayList<XdmNode> precedingList = null;
		XdmSequenceIterator it = node.axisIterator(Axis.PRECEDING);
		if (it != null) {
			precedingList = new ArrayList<XdmNode>();
			while (it.hasNext()) {
				XdmNode precedingNode = (XdmNode) it.next();
				QName qName = precedingNode.getNodeName();
				if (qName != null) {
					String precedingName = qName.getLocalName();
					if (precedingName != null && precedingName.equals(elementName)) {
						precedingList.add(precedingNode);
					}
					if (precedingName != null && precedingName.equals(untilElementName)) {
						break;
					}
				}
			}
		}
		return precedingList;
	}


}

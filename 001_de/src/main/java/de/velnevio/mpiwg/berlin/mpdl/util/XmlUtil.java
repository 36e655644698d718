/*
 * Parses XML from strings, files or URLs into namespace-aware DOM documents, evaluates XPath
 * node-set expressions on them, and returns text, text lists or serialized XML; it also validates
 * files against RELAX NG compact schemas and converts dates to and from xs:dateTime. Every public
 * evaluation goes through the private evaluate, which uses the caller's namespace context or, when
 * that is null, the one stored by setNsContext on the shared instance. Parse, XPath and transform
 * failures are all rethrown as ApplicationException.
 */
package de.velnevio.mpiwg.berlin.mpdl.util;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import com.thaiopensource.relaxng.jaxp.CompactSyntaxSchemaFactory;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;

/**
 * XPath evaluation on XML strings and documents, RELAX NG validation and the xs:dateTime form of
 * dates.
 */
public class XmlUtil {
  private static XmlUtil instance;
  /**
   * With the time zone set to UTC in toXsDate, XXX writes the offset as "Z", so the output reads
   * back through toDate as the same instant to the millisecond.
   */
  private static final String XS_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
  /**
   * This is the fallback context for evaluations given none. It stays null until
   * setNsContext("general") is called, and after that it holds for every later caller of the
   * shared instance.
   */
  private NamespaceContext nsContext;

  public static XmlUtil getInstance() {
    if (instance == null)
      instance = new XmlUtil();
    return instance;
  }

  /**
   * Sets the namespace context used where an evaluation is given none; "general" binds xlink
   * and xml.
   */
  public void setNsContext(String type) {
    if (type.equals("general"))
      nsContext = getGeneralNsContext();
  }

  /**
   * The string value of the first match, or null where nothing matches.
   */
  public String evaluateToString(String xmlStr, String xpathExpression, NamespaceContext nsContext) throws ApplicationException {
    return evaluateToString(parse(xmlStr), xpathExpression, nsContext);
  }

  public String evaluateToString(Node node, String xpathExpression, NamespaceContext nsContext) throws ApplicationException {
    NodeList nodes = evaluate(node, xpathExpression, nsContext);
    if (nodes.getLength() == 0)
      return null;
    // getTextContent gives the value of an attribute, or the joined text of all descendants of an
    // element, so "//title" on <title>a<b>c</b></title> gives "ac".
    return nodes.item(0).getTextContent();
  }

  public ArrayList<String> evaluateToStringArray(String xmlStr, String xpathExpression, NamespaceContext nsContext) throws ApplicationException {
    return evaluateToStringArray(parse(xmlStr), xpathExpression, nsContext);
  }

  public ArrayList<String> evaluateToStringArray(Node node, String xpathExpression, NamespaceContext nsContext) throws ApplicationException {
    NodeList nodes = evaluate(node, xpathExpression, nsContext);
    ArrayList<String> result = new ArrayList<String>();
    for (int i = 0; i < nodes.getLength(); i++)
      result.add(nodes.item(i).getTextContent());
    return result;
  }

  /**
   * The matching nodes serialized as XML, one after the other; null where nothing matches.
   */
  public String evaluateToXmlString(String xmlStr, String xpathExpression, NamespaceContext nsContext) throws ApplicationException {
    NodeList nodes = evaluate(parse(xmlStr), xpathExpression, nsContext);
    if (nodes.getLength() == 0)
      return null;
    try {
      // Each node is transformed on its own into the same writer with no declaration, so two
      // matches come back to back with no wrapper element or separator.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter writer = new StringWriter();
      for (int i = 0; i < nodes.getLength(); i++)
        transformer.transform(new DOMSource(nodes.item(i)), new StreamResult(writer));
      return writer.toString();
    } catch (Exception e) {
      throw new ApplicationException(e);
    }
  }

  /**
   * Parses an xs:dateTime string; null gives null.
   */
  public Date toDate(String xsDateStr) throws ApplicationException {
    if (xsDateStr == null)
      return null;
    try {
      // Surrounding whitespace is trimmed first. A string without an offset is converted in the
      // JVM's default time zone, and a malformed one throws.
      return javax.xml.datatype.DatatypeFactory.newInstance().newXMLGregorianCalendar(xsDateStr.trim()).toGregorianCalendar().getTime();
    } catch (Exception e) {
      throw new ApplicationException(e);
    }
  }

  public String toXsDate(Date date) {
    SimpleDateFormat format = new SimpleDateFormat(XS_DATE_FORMAT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  /**
   * The parsed document of a file.
   */
  public Node doc(File file) throws ApplicationException {
    // Passing the file as a URI system id lets the parser resolve relative references, such as a
    // DTD, against the file's folder.
    return parse(new InputSource(file.toURI().toString()));
  }

  /**
   * The parsed document that a URL answers.
   */
  public Node doc(String url) throws ApplicationException {
    return parse(new InputSource(url));
  }

  /**
   * Validates a file against a RELAX NG schema in compact syntax read from the URL; the first
   * error throws, with its line and column.
   */
  public void validateByRelaxNG(File xmlFile, URL schemaUrl) throws ApplicationException {
    try {
      Schema schema = new CompactSyntaxSchemaFactory().newSchema(schemaUrl);
      schema.newValidator().validate(new StreamSource(xmlFile));
    } catch (SAXParseException e) {
      // A SAXParseException carries the position of the first error; anything else, such as an
      // unreadable schema URL, is wrapped as it is.
      throw new ApplicationException("Your source file is not valid: Line: " + e.getLineNumber() + ", Column: " + e.getColumnNumber() + ": " + e.getMessage());
    } catch (Exception e) {
      throw new ApplicationException(e);
    }
  }

  private Node parse(String xmlStr) throws ApplicationException {
    return parse(new InputSource(new StringReader(xmlStr)));
  }

  private Node parse(InputSource inputSource) throws ApplicationException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace awareness lets prefixed XPath steps match namespaced elements; without it those
      // steps find nothing. A new factory is built for every parse.
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().parse(inputSource);
    } catch (Exception e) {
      throw new ApplicationException(e);
    }
  }

  private NodeList evaluate(Node node, String xpathExpression, NamespaceContext nsContext) throws ApplicationException {
    try {
      XPath xpath = XPathFactory.newInstance().newXPath();
      // When both contexts are null, none is set, and an expression that uses a prefix then fails
      // as ApplicationException.
      NamespaceContext context = nsContext != null ? nsContext : this.nsContext;
      if (context != null)
        xpath.setNamespaceContext(context);
      // Asking for NODESET means that an expression yielding a string, number or boolean, such as
      // "count(//p)", throws instead of returning a value.
      return (NodeList) xpath.evaluate(xpathExpression, node, XPathConstants.NODESET);
    } catch (Exception e) {
      throw new ApplicationException(e);
    }
  }

  private NamespaceContext getGeneralNsContext() {
    return new NamespaceContext() {
      public String getNamespaceURI(String prefix) {
        if (prefix.equals("xlink"))
          return "http://www.w3.org/1999/xlink";
        else if (prefix.equals("xml"))
          return XMLConstants.XML_NS_URI;
        // An unknown prefix maps to no namespace rather than throwing. getPrefix and getPrefixes
        // return null, since this context is only handed to XPath for URI lookups.
        return XMLConstants.NULL_NS_URI;
      }
      public String getPrefix(String namespaceURI) {
        return null;
      }
      public Iterator<String> getPrefixes(String namespaceURI) {
        return null;
      }
    };
  }

}

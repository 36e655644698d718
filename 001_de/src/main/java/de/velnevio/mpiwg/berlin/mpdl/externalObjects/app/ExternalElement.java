/*
 * Converts an XML "element" record into an ExternalElement and back. It does not extend ExtObject,
 * so it holds uid, date, documentId and content itself. parseXmlStr reads the root's attributes
 * and the first child of content by XPath, rejects the input when uid, documentId, pageNumber,
 * xmlNodeId or content is null, and fills a new object through its setters. getXmlString writes
 * each non-null field as an attribute in a fixed order, then writes uid and modificationDate into
 * the content's first tag unless it already has a uid. Unlike the Ext classes, pageNumber is a
 * plain attribute here rather than part of an xpointer.
 */
package de.velnevio.mpiwg.berlin.mpdl.externalObjects.app;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.util.StringUtilEscapeChars;
import de.velnevio.mpiwg.berlin.mpdl.util.XmlUtil;

import java.util.Date;

public class ExternalElement {

	private String uid;
	private String xpath;
	/**
	 * Required by parseXmlStr, while xpath, before and charPos may stay null.
	 */
	private String xmlNodeId;
	private String before;
	/**
	 * Kept as the attribute text; nothing here parses it as a number.
	 */
	private String charPos;
	/**
	 * Read with XmlUtil.toDate and written with toXsDate, so the attribute is written out in
	 * xs:date form.
	 */
	private Date modificationDate;
	private String documentId;
	private String pageNumber;
	private String content;

	
	public ExternalElement() {
	  
	}
	
	public static ExternalElement parseXmlStr(String xmlStr) throws ApplicationException {
	  XmlUtil xmlUtil = XmlUtil.getInstance();
	  // Unlike ExtElement and ExtQuery, no namespace context is set before these queries; the
	  // paths use unprefixed names.
	  String uid = xmlUtil.evaluateToString(xmlStr, "/element/@uid", null);
      String dateStr = xmlUtil.evaluateToString(xmlStr, "/element/@modificationDate", null);
      String docId = xmlUtil.evaluateToString(xmlStr, "/element/@documentId", null);
      String pageNumber = xmlUtil.evaluateToString(xmlStr, "/element/@pageNumber", null);
      String xmlNodeId = xmlUtil.evaluateToString(xmlStr, "/element/@xmlNodeId", null);
      String xpath = xmlUtil.evaluateToString(xmlStr, "/element/@xpath", null);
      String before = xmlUtil.evaluateToString(xmlStr, "/element/@before", null);
      String charPos = xmlUtil.evaluateToString(xmlStr, "/element/@charPos", null);
      String content = xmlUtil.evaluateToXmlString(xmlStr, "/element/content/*", null);
      // create java object with this information
      Date modDate = xmlUtil.toDate(dateStr);
      // The check runs after toDate, and the exception message contains the whole input string.
      if (uid == null || docId == null || pageNumber == null || xmlNodeId == null || content == null)
        throw new ApplicationException("one of the required fields could not be read in: "+xmlStr);
      ExternalElement e = new ExternalElement();
      e.setUid(uid);
      e.setModificationDate(modDate);
      e.setDocumentId(docId);
      e.setPageNumber(pageNumber);
      e.setXmlNodeId(xmlNodeId);
      e.setXpath(xpath);
      e.setBefore(before);
      e.setCharPos(charPos);
      e.setContent(content);
      return e;
	}
	
	public String toString() {
	  return getXmlString();
	}
	
	public String getXmlString() {
	// Attributes come out in a fixed order, but parseXmlStr reads them by name, so the order does
	// not affect reading them back.
	String xmlString = "<element";
	if (uid != null) {
      xmlString += " uid=\"" + StringUtilEscapeChars.forXML(uid) + "\"";
    }
	if (xmlNodeId != null) {
      xmlString += " xmlNodeId=\"" + StringUtilEscapeChars.forXML(xmlNodeId) + "\"";
    }
	if (xpath != null) {
      xmlString += " xpath=\"" + StringUtilEscapeChars.forXML(xpath) + "\"";
    }
	if (before != null) {
	  xmlString += " before=\"" + StringUtilEscapeChars.forXML(before) + "\"";
	}
	if (charPos != null) {
      xmlString += " charPos=\"" + StringUtilEscapeChars.forXML(charPos) + "\"";
    }
	if (modificationDate != null) {
	  XmlUtil xmlUtil = XmlUtil.getInstance();
      String dateStr = xmlUtil.toXsDate(modificationDate);
      xmlString += " modificationDate=\"" + dateStr + "\"";
	}
	if (documentId != null) {
      xmlString += " documentId=\"" + StringUtilEscapeChars.forXML(documentId) + "\"";
    }
	if (pageNumber != null) {
      xmlString += " pageNumber=\"" + StringUtilEscapeChars.forXML(pageNumber) + "\"";
    }
	xmlString += ">";
    if (content != null) {
      // add uid and modificationDate to the content's first tag (if not yet present there)
      String contentStr = content;
      // For "<note uid=\"a\">x</note>" this matches and the content is kept. For "<note>x</note>"
      // with uid "a", the insertion at index 5 gives "<note uid=\"a\" modificationDate=\"...\"
      // >x</note>".
      if (!contentStr.matches("(?s)[^>]*\\suid=.*")) {
        // Content without any ">" is appended unchanged.
        int firstClose = contentStr.indexOf(">");
        if (firstClose != -1) {
          // Inserts before the first ">" of the content, or before the "/" of an empty tag. A null
          // uid or date becomes the text "null", and the date uses Date.toString rather than the
          // xs:date form of the attribute.
          if (firstClose > 0 && contentStr.charAt(firstClose - 1) == '/')
            firstClose--;
          contentStr = contentStr.substring(0,firstClose) + " uid=\"" + StringUtilEscapeChars.forXML(uid) + "\" modificationDate=\"" + modificationDate + "\" " + contentStr.substring(firstClose);
        }
      }
      xmlString += "<content>" + contentStr + "</content>";
    }
    xmlString += "</element>";
	  return xmlString;
	}
	public String getUid() {
      return uid;
    }
	
	public void setUid(String uid) {
      this.uid = uid;
    }
	
	public String getXpath() {
      return xpath;
    }
	
	public void setXpath(String xpath) {
      this.xpath = xpath;
    }
	
	public String getXmlNodeId() {
      return xmlNodeId;
    }
	
	public void setXmlNodeId(String xmlNodeId) {
      this.xmlNodeId = xmlNodeId;
    }
	
	public String getCharPos() {
      return charPos;
    }
	
	public void setCharPos(String charPos) {
      this.charPos = charPos;
    }
	
	public Date getModificationDate() {
      return modificationDate;
    }
	
	public void setModificationDate(Date modificationDate) {
      this.modificationDate = modificationDate;
    }
	
	public String getDocumentId() {
      return documentId;
    }
	
	public void setDocumentId(String documentId) {
      this.documentId = documentId;
    }
	
	public String getPageNumber() {
      return pageNumber;
    }
	
	public void setPageNumber(String pageNumber) {
      this.pageNumber = pageNumber;
    }
	
	public String getBefore() {
      return before;
    }
	
	public void setBefore(String before) {
      this.before = before;
    }
	
	public String getContent() {
      return content;
    }

	public void setContent(String content) {
      this.content = content;
    }
	
}

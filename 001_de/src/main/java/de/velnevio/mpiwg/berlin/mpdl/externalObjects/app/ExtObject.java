package de.velnevio.mpiwg.berlin.mpdl.externalObjects.app;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.util.StringUtilEscapeChars;
import de.velnevio.mpiwg.berlin.mpdl.util.XmlUtil;

import java.util.Date;

/**
 * An external object of a user: its type ("element" or "query"), the user's uid, the document it
 * belongs to, its content and its modification date, stored as an "object" element.
 */
public class ExtObject {

	protected String type;
	protected String uid;
	protected String documentId;
	protected String content;
	protected Date modificationDate;

	/**
	 * Returns a new object parsed from xmlStr, of the kind its type attribute names: an ExtElement
	 * for "element", an ExtQuery for "query".
	 */
	public ExtObject getInstance(String xmlStr) throws ApplicationException {
	  XmlUtil xmlUtil = XmlUtil.getInstance();
	  String type = xmlUtil.evaluateToString(xmlStr, "/object/@type", null);
	  // Any type other than "element" or "query", including none, ends in the exception below.
	  if (type != null && type.equals("element"))
	    return ExtElement.parseXmlStr(xmlStr);
	  else if (type != null && type.equals("query"))
	    return ExtQuery.parseXmlStr(xmlStr);
	  throw new ApplicationException("External object: no known attribute \"type\" specified in: " + xmlStr);
	}

	public String getXmlString() {
	  // The type is written as it is. Null fields are left out.
	  String xmlString = "<object type=\"" + type + "\"";
	  if (modificationDate != null) {
	    XmlUtil xmlUtil = XmlUtil.getInstance();
	    xmlString += " modificationDate=\"" + xmlUtil.toXsDate(modificationDate) + "\"";
	  }
	  if (uid != null) {
	    // uid and documentId are escaped because they go into attribute values.
	    xmlString += " uid=\"" + StringUtilEscapeChars.forXML(uid) + "\"";
	  }
	  if (documentId != null) {
	    xmlString += " documentId=\"" + StringUtilEscapeChars.forXML(documentId) + "\"";
	  }
	  xmlString += ">";
	  if (content != null) {
	    // The content is inserted unescaped, so it has to be XML already, e.g. "<a>x</a>".
	    xmlString += "<content>" + content + "</content>";
	  }
	  xmlString += "</object>";
	  return xmlString;
	}

	public String getType() {
	  return type;
	}
	public String getUid() {
	  return uid;
	}
	public void setUid(String uid) {
	  this.uid = uid;
	}
	public String getDocumentId() {
	  return documentId;
	}
	public void setDocumentId(String documentId) {
	  this.documentId = documentId;
	}
	public String getContent() {
	  return content;
	}
	public void setContent(String content) {
	  this.content = content;
	}
	public Date getModificationDate() {
	  return modificationDate;
	}
	public void setModificationDate(Date modificationDate) {
	  this.modificationDate = modificationDate;
	}

}

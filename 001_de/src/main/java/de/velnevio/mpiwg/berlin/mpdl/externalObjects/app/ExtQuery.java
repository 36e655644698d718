/*
 * Converts an XML "object" record of type "query" into an ExtQuery and back. parseXmlStr reads
 * uid, modificationDate, documentId, queryType, queryName and the first child of content with
 * XPath. getXmlString writes these out again as attributes of a root object element, adding each
 * only when it is non-null. Unlike ExtElement, the content is written back verbatim, with no uid
 * or date added.
 */
package de.velnevio.mpiwg.berlin.mpdl.externalObjects.app;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.util.StringUtilEscapeChars;
import de.velnevio.mpiwg.berlin.mpdl.util.XmlUtil;

import java.util.Date;

public class ExtQuery extends ExtObject {
        
	private String queryType;
	private String queryName;
	

	public ExtQuery() {
	  super();
	  type = "query";
	}
	
	public static ExtQuery parseXmlStr(String xmlStr) throws ApplicationException {
	  XmlUtil xmlUtil = XmlUtil.getInstance();
	  xmlUtil.setNsContext("general");
	  String uid = xmlUtil.evaluateToString(xmlStr, "/object/@uid", null);
      String dateStr = xmlUtil.evaluateToString(xmlStr, "/object/@modificationDate", null);
      String docId = xmlUtil.evaluateToString(xmlStr, "/object/@documentId", null);
      String queryType = xmlUtil.evaluateToString(xmlStr, "/object/@queryType", null);
      String queryName = xmlUtil.evaluateToString(xmlStr, "/object/@queryName", null);
      String content = xmlUtil.evaluateToXmlString(xmlStr, "/object/content/*", null);
      // create java object with this information
      Date modDate = xmlUtil.toDate(dateStr);
      ExtQuery e = new ExtQuery();
      e.setUid(uid);
      e.setModificationDate(modDate);
      e.setDocumentId(docId);
      e.setQueryType(queryType);
      e.setQueryName(queryName);
      // Only a non-empty result is stored. Otherwise content keeps whatever the constructor left,
      // so an empty content element in the input produces no content string here.
      if (content != null && !content.isEmpty()) e.setContent(content);
      return e;
	}
	
	/**
	 * Ignores this instance's fields and returns a new object parsed from xmlStr, exactly as the
	 * static parseXmlStr does.
	 */
	public ExtQuery getInstance(String xmlStr) throws ApplicationException {
      return parseXmlStr(xmlStr);    
    }
	
	public String toString() {
	  return getXmlString();
	}
	
	public String getXmlString() {
	// String attributes are escaped with forXML, and the date is written in xs:date form via
	// toXsDate.
	String xmlString = "<object";
	xmlString += " type=\"" + type + "\"";
	if (modificationDate != null) {
	  XmlUtil xmlUtil = XmlUtil.getInstance();
      String dateStr = xmlUtil.toXsDate(modificationDate);
      xmlString += " modificationDate=\"" + dateStr + "\"";
	}
	if (uid != null) {
      xmlString += " uid=\"" + StringUtilEscapeChars.forXML(uid) + "\"";
    }
	if (documentId != null) {
      xmlString += " documentId=\"" + StringUtilEscapeChars.forXML(documentId) + "\"";
    }
	if (queryType != null) {
      xmlString += " queryType=\"" + StringUtilEscapeChars.forXML(queryType) + "\"";
    }
	if (queryName != null) {
      xmlString += " queryName=\"" + StringUtilEscapeChars.forXML(queryName) + "\"";
    }
    xmlString += ">";
    if (content != null) {
      // Content is appended as raw XML without escaping, so the string that was set becomes part
      // of the markup as it stands.
      xmlString += "<content>" + content + "</content>";
    }
    xmlString += "</object>";
	  return xmlString;
	}

	public String getQueryType() {
      return queryType;
    }
	
	public void setQueryType(String queryType) {
      this.queryType = queryType;
    }
	public String getQueryName() {
      return queryName;
    }
	public void setQueryName(String queryName) {
      this.queryName = queryName;
    }
	

}

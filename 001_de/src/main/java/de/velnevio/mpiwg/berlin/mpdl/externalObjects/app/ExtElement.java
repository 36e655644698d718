/*
 * Converts an XML "object" record of type "element" into an ExtElement and back. parseXmlStr reads
 * the root's attributes with XPath, uses regular expressions to split the xpointer attribute into
 * page number, path and point, and copies the first child of content as an XML string.
 * getXmlString rebuilds the same xpointer from those three parts and writes uid and
 * modificationDate into the content's first tag. uid, modificationDate, documentId, content and
 * type come from the ExtObject superclass, and toString returns the XML form.
 */
package de.velnevio.mpiwg.berlin.mpdl.externalObjects.app;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.util.StringUtilEscapeChars;
import de.velnevio.mpiwg.berlin.mpdl.util.XmlUtil;

import java.util.Date;

public class ExtElement extends ExtObject {
        
	/**
	 * Path within the page, without the page id or point; written out both as xmlNodeId and inside
	 * the xpointer.
	 */
	private String xpath;
	private String point;
	private String pageNumber;

	public ExtElement() {
	  super();
	  type = "element";
	}
	
	public static ExtElement parseXmlStr(String xmlStr) throws ApplicationException {
	  XmlUtil xmlUtil = XmlUtil.getInstance();
	  xmlUtil.setNsContext("general");
	  String uid = xmlUtil.evaluateToString(xmlStr, "/object/@uid", null);
      String dateStr = xmlUtil.evaluateToString(xmlStr, "/object/@modificationDate", null);
      String docId = xmlUtil.evaluateToString(xmlStr, "/object/@documentId", null);
      
      String xpointer = xmlUtil.evaluateToString(xmlStr, "/object/@xpointer", null);
      String pageNumber = null;
      String xpath = null;
      String point = null;
      if (xpointer != null) {
    	  // For "#xpointer(id('page12')/p[2]/point(5))" this yields "12". If the pattern does not
    	  // match, replaceAll returns the xpointer unchanged, so the whole string becomes the page
    	  // number.
    	  pageNumber = xpointer.replaceAll("#xpointer\\(id\\('page(.+)?'\\).*","$1");
    	  if (xpointer.contains("point(")) {
    	    // The lazy page part stops at the first "')", and the group backs off until
    	    // "/point(...))" fits, so the example gives "/p[2]" here and "5" on the next line.
    	    xpath = xpointer.replaceAll("#xpointer\\(id\\('page.+?'\\)(.*)?/point\\(.+?\\)\\)","$1");
    		point = xpointer.replaceAll("#xpointer\\(id\\('page.+?'\\).*?/point\\((.+)?\\)\\)","$1");
    	  } else {
    	    // Without a point, "#xpointer(id('page12')/p[2])" gives "/p[2]", because the group
    	    // takes everything except the closing parenthesis.
    	    xpath = xpointer.replaceAll("#xpointer\\(id\\('page.+?'\\)(.*)?.*?\\)","$1");
          }
      }
      String content = xmlUtil.evaluateToXmlString(xmlStr, "/object/content/*", null);
      
      // create java object with this information
      Date modDate = xmlUtil.toDate(dateStr);
      ExtElement e = new ExtElement();
      e.setUid(uid);
      e.setModificationDate(modDate);
      e.setDocumentId(docId);
      e.setPageNumber(pageNumber);
      e.setXpath(xpath);
      e.setPoint(point);
      e.setContent(content);
      return e;
	}
	
	public String toString() {
	  return getXmlString();
	}
	
	public String getXmlString() {
	  String xmlString = "<object xmlns:xlink=\"http://www.w3.org/1999/xlink\"";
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
	  if (xpath != null) {
       xmlString += " xmlNodeId=\"" + StringUtilEscapeChars.forXML(xpath) + "\"";
      }
	  if (pageNumber != null) {
	    // Uses the form parseXmlStr splits, so pageNumber "12", xpath "/p[2]" and point "5" give
	    // back "#xpointer(id('page12')/p[2]/point(5))".
	    xmlString += " xpointer=\"#xpointer(id('page" + StringUtilEscapeChars.forXML(pageNumber) + "')";
      if (xpath != null) {
        xmlString += StringUtilEscapeChars.forXML(xpath);
      }
      if (point != null) {
        xmlString += "/point(" + StringUtilEscapeChars.forXML(point) + ")";
      }
	    xmlString += ")\"";
	  }
	  xmlString += ">";
    if (content != null) {
      // add uid and modificationDate to the content's first tag (if not yet present there)
      String contentStr = content;
      // True when whitespace and "uid=" appear before the first ">", meaning the first tag already
      // has a uid. In that case the content is copied unchanged.
      if (!contentStr.matches("(?s)[^>]*\\suid=.*")) {
        int firstClose = contentStr.indexOf(">");
        if (firstClose != -1) {
          // Inserts into the first tag of the content, before the "/" of an empty tag. A null uid
          // becomes the text "null", and the date uses Date.toString, not the xs:date form.
          if (firstClose > 0 && contentStr.charAt(firstClose - 1) == '/')
            firstClose--;
          contentStr = contentStr.substring(0,firstClose) + " uid=\"" + StringUtilEscapeChars.forXML(uid) + "\" modificationDate=\"" + modificationDate + "\" " + contentStr.substring(firstClose);
        }
      }
      xmlString += "<content>" + contentStr + "</content>";
    }
    xmlString += "</object>";
	  return xmlString;
	}
	
  public String getXpath() {
    return xpath;
  }
  public void setXpath(String xpath) {
    this.xpath = xpath;
  }
  public String getPoint() {
    return point;
  }
  public void setPoint(String point) {
    this.point = point;
  }
  public String getPageNumber() {
    return pageNumber;
  }
  public void setPageNumber(String pageNumber) {
    this.pageNumber = pageNumber;
  }
	
	

}

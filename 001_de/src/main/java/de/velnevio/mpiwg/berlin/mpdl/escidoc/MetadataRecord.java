/*
 * Holds one item's descriptive metadata, Dublin Core fields plus mpiwg-specific ones, and renders
 * them as a metadata XML fragment for Item and ItemXmlTemplate to embed in their md-record
 * element. toXmlString writes each non-null field as one element, in a fixed order, with escaped
 * text, and skips null fields. docBase is never written. It only drives hasEchoDocBase and
 * hasArchimedesDocBase. getYear derives a year string from the stored date.
 */
package de.velnevio.mpiwg.berlin.mpdl.escidoc;

import java.util.Calendar;
import java.util.Date;

/**
 * stores meta data information
 */
public class MetadataRecord {

  /**
   * Not part of the XML output; only the two docBase checks and its getter read it.
   */
  private String docBase;
  private String identifier;
  private String language;
  private String creator;
  private String title;
  private String description;
  private String publisher;
  private String type;
  private String rights;
  private Date date;
  private String license;
  private String accessRights;
  private String mediaType;
  private String eXistIdentifier;
  private String echoLink;
  private String echoDir;
  
  /**
   * Leaves every field null, so toXmlString returns an empty metadata element until setters are
   * called.
   */
  public MetadataRecord() {
    
    
    
  }
  
  /**
   * Sets the nine Dublin Core values only; docBase, license, accessRights, mediaType,
   * eXistIdentifier, echoLink and echoDir stay null.
   */
  public MetadataRecord(String identifier,
      String language,
      String creator,
      String title,
      String description,
      String publisher,
      String type,
      String rights,
      Date date) {
    
    this.identifier = identifier;
    this.language = language;
    this.creator = creator;
    this.title = title;
    this.description = description;
    this.publisher = publisher;
    this.type = type;
    this.rights = rights;
    this.date = date;
    
  }
  
  /**
   * Null fields are skipped, but an empty string is still written as an empty element. For
   * example, a record with only title A&B gives the opening metadata line,
   * <dc:title>A&amp;B</dc:title> and the closing tag.
   */
  public String toXmlString() {
    
    String xmlString = "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n";
    
    if(this.identifier != null)
    xmlString += "<dc:identifier>"+escapeXml(this.identifier)+"</dc:identifier>\n";
    
    if (this.language != null)
      xmlString += "<dc:language>"+escapeXml(this.language)+"</dc:language>\n";
    
    if (this.creator != null)
      xmlString += "<dc:creator>"+escapeXml(this.creator)+"</dc:creator>\n";
    
    if (this.title != null)
      xmlString += "<dc:title>"+escapeXml(this.title)+"</dc:title>\n";
    
    if (this.description != null)
      xmlString += "<dc:description>"+escapeXml(this.description)+"</dc:description>\n";
  
    if (this.publisher != null)
      xmlString += "<dc:publisher>"+escapeXml(this.publisher)+"</dc:publisher>\n";
    
    if (this.type != null)
      xmlString += "<dc:type>"+escapeXml(this.type)+"</dc:type>\n";
    
    if (this.rights != null)
      xmlString += "<dc:rights>"+escapeXml(this.rights)+"</dc:rights>\n";
    
    // The date is written through Date.toString, so its text is Java's default date format and is
    // not passed through escapeXml.
    if (this.date != null)
      xmlString += "<dc:date>"+this.date+"</dc:date>\n";
    
    // The mpiwg prefix is not declared in this fragment; it relies on the enclosing item element,
    // on which both Item and ItemXmlTemplate declare xmlns:mpiwg.
    if (this.license != null)
      xmlString += "<mpiwg:license>"+escapeXml(this.license)+"</mpiwg:license>\n";
    
    if(this.accessRights != null)
      xmlString += "<mpiwg:accessRights>"+escapeXml(this.accessRights)+"</mpiwg:accessRights>\n";
    
    if (this.mediaType != null)
      xmlString += "<mpiwg:mediaType>"+escapeXml(this.mediaType)+"</mpiwg:mediaType>\n";
    
    if (this.eXistIdentifier != null)
      xmlString += "<mpiwg:exist-identifier>"+escapeXml(this.eXistIdentifier)+"</mpiwg:exist-identifier>\n";
    
    if (this.echoLink != null)
      xmlString += "<mpiwg:echolink>"+escapeXml(this.echoLink)+"</mpiwg:echolink>\n";
    
    if (this.echoDir != null)
      xmlString += "<mpiwg:echodir>"+escapeXml(this.echoDir)+"</mpiwg:echodir>\n";
    	  
    xmlString +="</metadata>\n";
    
    return xmlString;
  }

  /**
   * Replaces the five XML special characters with entities, for example <i> becomes &lt;i&gt;;
   * null is returned as null.
   */
  private static String escapeXml(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  /**
   * see whether this md record has a docBase set to echo
   */
  public boolean hasEchoDocBase() {
    // The match is exact and case-sensitive, so "Echo" or a null docBase both give false.
    boolean retValue = false;
    if (this.docBase != null) {
      if (this.docBase.equals("echo")) {
        return true;
      }
    }
    return retValue;
  }
  /**
   * see whether this md record has a docBase set to Archimedes
   */
  public boolean hasArchimedesDocBase() {
    // The match is exact and case-sensitive, so only the string "archimedes" gives true.
    boolean retValue = false;
    if (this.docBase != null) {
      if (this.docBase.equals("archimedes")) {
        return true;
      }
    }
    return retValue;
  }
  
  /**
   * return the docBase
   */
  public String getDocBase() {
    return this.docBase;
  }
  /**
   * sets the docBase
   */
  public void setDocBase(String docBase) {
    this.docBase = docBase;
  }
  
  /**
   * get the mediaType for this Item.
   */
  public String getMediaType() {   
    return this.mediaType;  
  }
  
  /**
   * set mediaType for this item.
   */
  public void setMediaType(String mediaType) {
    this.mediaType = mediaType;
  }
  
  /**
   * get the rights
   */
  public String getRights() {
    return this.rights;
  }
  /**
   * set the rights
   */
  public void setRights(String rights) {
    this.rights = rights;
  }
  
  /**
   * get the license for this item
   */
  public String getLicense() {   
    return this.license;  
  }
  
  /**
   * set the license for this item
   */
  public void setLicense(String license) {
    this.license=license;
  }
  
  /**
   * return the accessRights for this item
   */
  public String getAccessRights() {
    return this.accessRights;
  }
  
  /**
   * sets the accessRights for this item
   * @param accessRights
   */
  public void setAccessRights(String accessRights) {
    this.accessRights = accessRights;
  }
  
  /**
   * return the echoLink
   */
  public String getEchoLink() {  
    return this.echoLink;  
  }
  
  /**
   * Sets the echoLink
   */
  public void setEchoLink(String echoLink) {
    this.echoLink = echoLink;
  }
  
  /**
   * return the echoDirectory
   */
  public String getEchoDir() {
    return this.echoDir;
  }
  
  /**
   * set the echoDirectory
   */
  public void setEchoDir(String echoDir) {
    this.echoDir = echoDir; 
  }
  
  /**
   * Delegates to toXmlString, so printing or logging a record shows its whole XML fragment.
   */
  @Override
  public String toString() {
    
    return this.toXmlString();
    
  }
  
  public String getCreator() {
    return creator;
  }
  
  public void setCreator(String creator) {
    this.creator = creator;
  }
  
  public String getTitle() {
    return title;
  }
  
  public void setTitle(String title) {
    this.title = title;
  }
  
  public Date getDate() {
    return date;
  }
  
  public void setDate(Date date) {
    this.date = date;
  }
  
  /**
   * Returns null when no date is set; otherwise it reads the year through a Calendar in the
   * default time zone, so a date that falls near midnight at a year boundary can give different
   * years in different zones.
   */
  public String getYear() {
    
    String year = null;
    
    if (this.date != null) {
      
      Calendar cal = Calendar.getInstance();
      cal.setTime(this.date);
      int iYear = cal.get(Calendar.YEAR);
      // The int is turned into a plain digit string with no grouping, so 1850 gives "1850".
      year = "" + iYear; 
      
    }
    
    return year;
    
  }
  
  public String getDescription() {
    return description;
  }

  public String getEXistIdentifier() {
    return this.eXistIdentifier;
  }
  
  public void setEXistIdentifier(String eXistIdentifier) {
    this.eXistIdentifier = eXistIdentifier;
  }
  
  public void setDescription(String description) {
    this.description = description;
  }
  
  public String getIdentifier() {
    return identifier;
  }
  
  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }
  
  public String getLanguage() {
    return language;
  }
  
  public void setLanguage(String language) {
    this.language = language;
  }
  
  public String getPublisher() {
    return publisher;
  }
  
  public void setPublisher(String publisher) {
    this.publisher = publisher;
  }
  
  public String getType() {
    return type;
  }
  
  public void setType(String type) {
    this.type = type;
  }  
  
}

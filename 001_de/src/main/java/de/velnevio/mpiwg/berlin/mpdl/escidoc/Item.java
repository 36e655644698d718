/*
 * Holds the data of one repository item and renders it as a complete XML item document: the XML
 * declaration, the namespace declarations, the properties, one metadata record named "escidoc" and
 * an optional list of components. The MetadataRecord and each Component supply their own XML
 * fragments through toXmlString, and those fragments are inserted as they are. Plain string fields
 * pass through escapeXml before they go into an attribute or text node. The fields are set through
 * the constructors and addComponent, and toXmlString only reads them.
 */
package de.velnevio.mpiwg.berlin.mpdl.escidoc;

import de.velnevio.mpiwg.berlin.mpdl.util.XmlUtil;

import java.util.ArrayList;
import java.util.Date;

public class Item {

  /**
   * Only the first constructor sets id, and only getId reads it back; toXmlString never writes it.
   */
  private String id;
  private String contextId;
  private String contentModelId;
  private String pid;
  private MetadataRecord mdRecord;
  /**
   * Stays null until the second constructor or addComponent supplies a list; null and empty give
   * different XML output.
   */
  private ArrayList<Component> components;
  private Date lastModificationDate;
  
  /**
   * Sets only the id and the date, so context, content model, pid, metadata record and components
   * all stay null.
   */
  public Item(String id, Date lastModificationDate) {
    
    this.id = id;
    this.lastModificationDate = lastModificationDate;
    
  }
  
  /**
   * Sets everything except id and lastModificationDate. The list is kept by reference, so a later
   * addComponent appends to the caller's own list.
   */
  public Item(String contextId,
      String pid, 
      MetadataRecord mdRecord,
      String contentModelId, 
      ArrayList<Component> components) {
    
    this.contextId = contextId;
    this.pid = pid;
    this.mdRecord = mdRecord;
    this.contentModelId = contentModelId;
    this.components = components;
    
    
  }
  
  public void addComponent(Component component) {
    
    // Creates the list on first use, so an item built by the first constructor, or with a null
    // list, can still collect components.
    if (this.components == null) {
      
      this.components = new ArrayList<Component>();
      
    }
    
    this.components.add(component);
    
  }
  
  public String getId() {
    return this.id;
  }
  
  public Date getLastModificationDate() {
    return lastModificationDate;
  }

  public void setLastModificationDate(Date lastModificationDate) {
    this.lastModificationDate = lastModificationDate;
  }

  /**
   * Builds the document by appending in a fixed order, which is the element order of the output;
   * the result includes the XML declaration, so it is a whole document and not a fragment.
   */
  public String toXmlString() {

    StringBuilder str = new StringBuilder();

    str.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    str.append("<escidocItem:item\n");
    str
        .append("  xmlns:escidocItem=\"http://www.escidoc.de/schemas/item/0.9\"\n");
    str
        .append("  xmlns:escidocMetadataRecords=\"http://www.escidoc.de/schemas/metadatarecords/0.5\"\n");
    str
        .append("  xmlns:escidocComponents=\"http://www.escidoc.de/schemas/components/0.9\"\n");
    str.append("  xmlns:prop=\"http://escidoc.de/core/01/properties/\"\n");
    str.append("  xmlns:srel=\"http://escidoc.de/core/01/structural-relations/\"\n");
    str.append("  xmlns:xlink=\"http://www.w3.org/1999/xlink\"\n");
    str.append("  xmlns:mpiwg=\"http://www.mpiwg-berlin.velnevio.de/ns/mpiwg\"\n");
    str.append("  xmlns:xml=\"http://www.w3.org/XML/1998/namespace\"");

    // The attribute has to be appended before the ">" on the next statement closes the item start
    // tag; XmlUtil.toXsDate supplies the formatted value.
    if (this.lastModificationDate != null) {
    
      XmlUtil xmlUtil = XmlUtil.getInstance();
      String xsDateStr = xmlUtil.toXsDate(this.lastModificationDate);
      str.append ("  last-modification-date=\"" + xsDateStr + "\"");
      
    }
    
    str.append(">\n");
    str.append("  <escidocItem:properties>\n");
    str.append("    <srel:context xlink:href=\"" + escapeXml(this.contextId) + "\"/>\n");
    str.append("    <srel:content-model xlink:href=\""
        + escapeXml(this.contentModelId) + "\"/>\n");
    
    // The pid element is optional and is left out entirely when pid is null.
    if (this.pid != null) {
      str.append("    <prop:pid>" + escapeXml(this.pid) + "</prop:pid>\n");
    }
    
    str.append("    <prop:content-model-specific>\n");
    str.append("      <my-content-model-value-structure />\n");
    str.append("    </prop:content-model-specific>\n");
    str.append("  </escidocItem:properties>\n");
    str
        .append("  <!-- A Container could have multiple meta data records. -->\n");
    str.append("  <escidocMetadataRecords:md-records>\n");
    str
        .append("    <escidocMetadataRecords:md-record name=\"escidoc\">\n");

    /*
     * the metadata record in escidoc format, or an empty one
     */
    if (this.mdRecord != null) {
    
      // The record's fragment is already markup, so it is appended without escaping.
      str.append(this.mdRecord.toXmlString());
      
    } else {
      
      str.append("      <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n");
      str.append("      </metadata>\n");
      
    }
    
    str.append("    </escidocMetadataRecords:md-record>\n");
    str.append("  </escidocMetadataRecords:md-records>\n");
    
    // A null list writes no components element at all, while an empty list writes an empty
    // components element.
    if (this.components != null) {
    
      str.append("  <escidocComponents:components>\n");
    
      for(int i = 0; i < this.components.size(); i++) {
        
        Component component = this.components.get(i);
        str.append(component.toXmlString());
        
      }
      
      str.append("  </escidocComponents:components>\n");
      
    }
    
    str.append("</escidocItem:item>\n");

    return str.toString();
  }

  /**
   * Replaces the five XML special characters with entities, for example a<b & 'c' becomes a&lt;b
   * &amp; &apos;c&apos;; null is returned as null.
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
}

/*
 * Renders an XML item document that has the same header, properties and metadata section as Item,
 * but always exactly one component built from flat fields instead of Component objects. The
 * constructor takes the context, pid, metadata record, content model and the component's content
 * URL. The setters fill in optional values, which only affect output if they are called before
 * toXmlString. In the component, valid-status, visibility and a placeholder metadata record are
 * fixed text. Each optional value is written only when it is non-null.
 */
package de.velnevio.mpiwg.berlin.mpdl.escidoc;

import de.velnevio.mpiwg.berlin.mpdl.util.XmlUtil;

import java.util.Date;

public class ItemXmlTemplate {

  private String contextId;
  private String contentModelId;
  private String pid;
  private MetadataRecord mdRecord;
  /**
   * Required through the constructor; it becomes the xlink:href of the component's content
   * element.
   */
  private String componentUrl;
  private String componentFileName;
  private String componentMimeType;
  private String componentContentCategory;
  private String componentStorage;
  /**
   * Optional; it is written as an attribute on the item start tag only when
   * setLastModificationDate gave it a value.
   */
  private Date lastModificationDate;
  
  /**
   * Only these five values come in here; file name, MIME type, content category, storage and date
   * stay null unless their setters are called.
   */
  public ItemXmlTemplate(String contextId,
      String pid, 
      MetadataRecord mdRecord,
      String contentModelId, 
      String componentUrl) {
    
    this.contextId = contextId;
    this.pid = pid;
    this.mdRecord = mdRecord;
    this.contentModelId = contentModelId;
    this.componentUrl = componentUrl;
    
  }
  
  public void setLastModificationDate(Date lastModificationDate) {
    this.lastModificationDate = lastModificationDate;
  }
  
  public void setComponentMimeType(String componentMimeType) {
    this.componentMimeType = componentMimeType;
  }

  public void setComponentContentCategory(String componentContentCategory) {
    this.componentContentCategory = componentContentCategory;
  }

  public void setComponentFileName(String componentFileName) {
    this.componentFileName = componentFileName;
  }

  public void setComponentStorage(String componentStorage) {
    this.componentStorage = componentStorage;
  }

  /**
   * The output changes with every setter call made before this method, because all fields are read
   * only here.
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

    // The attribute has to be appended before the ">" that closes the item start tag.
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
    // The pid element is left out when pid is null.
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
    
      // The record's fragment is inserted without escaping, since it is already markup.
      str.append(this.mdRecord.toXmlString());
      
    } else {
      
      str.append("      <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n");
      str.append("      </metadata>\n");

    }
    
    str.append("    </escidocMetadataRecords:md-record>\n");
    str.append("  </escidocMetadataRecords:md-records>\n");
    str.append("  <escidocComponents:components>\n");
    str.append("    <escidocComponents:component>\n");
    str.append("      <escidocComponents:properties>\n");
    // Valid-status and visibility are constants, so every component produced here is valid and
    // public whatever the fields hold.
    str.append("        <prop:valid-status>valid</prop:valid-status>\n");
    str.append("        <prop:visibility>public</prop:visibility>\n");
    // Content category, file name and MIME type are optional: each element is dropped while its
    // setter has not been given a value.
    if (this.componentContentCategory != null) {
      
      str.append("        <prop:content-category>" + escapeXml(this.componentContentCategory)
          + "</prop:content-category>\n");
      
    }
    if (this.componentFileName != null) {
      str.append("        <prop:file-name>" + escapeXml(this.componentFileName) + "</prop:file-name>\n");
    }
    if (this.componentMimeType != null) {
      
      str.append("        <prop:mime-type>" + escapeXml(this.componentMimeType)
          + "</prop:mime-type>\n");
      
    }
    str.append("      </escidocComponents:properties>\n");
    // componentUrl comes from the constructor; storage only from setComponentStorage, and is left
    // out while it is not set.
    str.append("      <escidocComponents:content xlink:href=\""
        + escapeXml(this.componentUrl) + "\"");
    // Storage is appended before "/>" so that it stays inside the content element's start tag.
    if (this.componentStorage != null) {
      str.append(" storage=\"" + escapeXml(this.componentStorage) + "\"");
    }
    str.append("/>\n");
    // The component's own metadata record is fixed text named "md2" with an empty md2-content
    // element; no field feeds into it.
    str.append("      <escidocMetadataRecords:md-records>\n");
    str
        .append("        <escidocMetadataRecords:md-record name=\"md2\" schema=\"http://www.escidoc-project.de/metadata/schema/0.1\">\n");
    str.append("          <md2-content/>\n");
    str.append("        </escidocMetadataRecords:md-record>\n");
    str.append("      </escidocMetadataRecords:md-records>\n");
    str.append("    </escidocComponents:component>\n");
    str.append("  </escidocComponents:components>\n");
    str.append("</escidocItem:item>\n");

    return str.toString();
  }

  /**
   * Replaces &, <, >, " and ' with their entities, for example x"y becomes x&quot;y; null stays
   * null.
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

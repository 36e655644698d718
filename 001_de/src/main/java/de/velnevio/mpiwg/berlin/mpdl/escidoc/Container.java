/*
 * Holds the data for a container resource and renders it as a standalone XML document that
 * declares every namespace prefix it uses. The two constructors fill separate fields. The id and
 * date pair serves only the getters, while toXmlString reads only the content model, context, pid
 * and metadata record set by the four-argument constructor. The output holds a properties block
 * followed by a single md-record named escidoc. Its body comes from the MetadataRecord or, failing
 * that, from an empty Dublin Core metadata element.
 */
package de.velnevio.mpiwg.berlin.mpdl.escidoc;

import java.util.Date;

public class Container {

	private String id = null;

	private String contentModelId = null;

	private String contextId = null;

	private String pid = null;

	private MetadataRecord mdRecord = null;

	private Date lastModificationDate = null;

	public Container(String id, Date lastModificationDate) {
		this.id = id;
		this.lastModificationDate = lastModificationDate;
	}

	public Container(String contentModelId, String contextId, String pid, MetadataRecord mdRecord) {
		this.contentModelId = contentModelId;
		this.contextId = contextId;
		this.pid = pid;
		this.mdRecord = mdRecord;
	}

	public String getId() {
		return id;
	}

	public Date getLastModificationDate() {
		return lastModificationDate;
	}

	public String toXmlString() {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<container:container xml:base=\"http://www.escidoc.de/\"\n");
		xml.append("  xmlns=\"http://www.escidoc.de/schemas/container/0.8\"\n");
		xml.append("  xmlns:container=\"http://www.escidoc.de/schemas/container/0.8\"\n");
		xml.append("  xmlns:prop=\"http://escidoc.de/core/01/properties/\"\n");
		xml.append("  xmlns:srel=\"http://escidoc.de/core/01/structural-relations/\"\n");
		xml.append("  xmlns:escidocMetadataRecords=\"http://www.escidoc.de/schemas/metadatarecords/0.5\"\n");
		xml.append("  xmlns:xlink=\"http://www.w3.org/1999/xlink\"\n");
		xml.append("  xmlns:mpiwg=\"http://www.mpiwg-berlin.velnevio.de/ns/mpiwg\"\n");
		xml.append("  xmlns:escidocComponents=\"http://www.escidoc.de/schemas/components/0.9\">\n");
		xml.append("  <container:properties>\n");
		xml.append("    <srel:context xlink:href=\"" + contextId + "\"/>\n");
		xml.append("    <srel:content-model xlink:href=\"" + contentModelId + "\"/>\n");
		// The pid element is written only when a pid was given, while the context and content
		// model links are always written.
		if (pid != null) {
			xml.append("    <prop:pid>" + pid + "</prop:pid>\n");
		}
		xml.append("    <prop:content-model-specific>\n");
		xml.append("      <my-content-model-value-structure />\n");
		xml.append("    </prop:content-model-specific>\n");
		xml.append("  </container:properties>\n");
		xml.append("  <!-- A Container could have multiple meta data records. -->\n");
		xml.append("  <escidocMetadataRecords:md-records>\n");
		xml.append("    <!-- At least one meta data record with name escidoc is needed. -->\n");
		xml.append("    <escidocMetadataRecords:md-record name=\"escidoc\">\n");
		// The md-record named escidoc is always emitted. Without a MetadataRecord it gets an empty
		// metadata element binding the dc prefix, so it still has a body.
		if (mdRecord != null) {
			xml.append(mdRecord.toXmlString());
		} else {
			xml.append("      <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n");
			xml.append("      </metadata>\n");
		}
		xml.append("    </escidocMetadataRecords:md-record>\n");
		xml.append("  </escidocMetadataRecords:md-records>\n");
		xml.append("</container:container>\n");
		return xml.toString();
	}
}

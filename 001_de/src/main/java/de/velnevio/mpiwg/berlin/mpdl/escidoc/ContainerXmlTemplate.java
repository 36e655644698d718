/*
 * Renders a complete container XML document from a content model id, a context id, an optional pid
 * and an optional metadata record, all set once by the constructor. The root element declares the
 * namespaces. The properties block lists the context and content model links and the pid, followed
 * by one md-record named escidoc. The text matches what Container's toXmlString produces from the
 * same four values.
 */
package de.velnevio.mpiwg.berlin.mpdl.escidoc;

public class ContainerXmlTemplate {
	private String contentModelId = null;

	private String contextId = null;

	private String pid = null;

	private MetadataRecord mdRecord = null;

	public ContainerXmlTemplate(String contentModelId, String contextId, String pid, MetadataRecord mdRecord) {
		this.contentModelId = contentModelId;
		this.contextId = contextId;
		this.pid = pid;
		this.mdRecord = mdRecord;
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
		// A null pid leaves out the pid element, while the context and content model links are
		// written unconditionally.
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
		// The metadata record supplies its own XML inside the escidoc md-record. A null record
		// falls back to an empty metadata element with the dc namespace, so the record never lacks
		// a body.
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

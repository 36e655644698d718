/*
 * Builds an indented XML fragment for one stored content file: a properties block with status,
 * visibility, and an optional category and MIME type, then a content element linking to the url
 * with its storage attribute. The fragment declares no namespaces, so the escidocComponents, prop
 * and xlink prefixes must be bound by the document it is inserted into.
 */
package de.velnevio.mpiwg.berlin.mpdl.escidoc;

public class Component {
	private String validStatus = null;

	private String visibility = null;

	private String contentCategory = null;

	private String mimeType = null;

	private String url = null;

	private String storage = null;

	public Component(String validStatus, String visibility, String contentCategory, String mimeType, String url,
			String storage) {
		this.validStatus = validStatus;
		this.visibility = visibility;
		this.contentCategory = contentCategory;
		this.mimeType = mimeType;
		this.url = url;
		this.storage = storage;
	}

	public String toXmlString() {
		StringBuilder xml = new StringBuilder();
		xml.append("    <escidocComponents:component>\n");
		xml.append("      <escidocComponents:properties>\n");
		xml.append("        <prop:valid-status>" + validStatus + "</prop:valid-status>\n");
		xml.append("        <prop:visibility>" + visibility + "</prop:visibility>\n");
		// Content category and MIME type are optional; a null value drops the whole element
		// instead of writing an empty one.
		if (contentCategory != null) {
			xml.append("        <prop:content-category>" + contentCategory + "</prop:content-category>\n");
		}
		if (mimeType != null) {
			xml.append("        <prop:mime-type>" + mimeType + "</prop:mime-type>\n");
		}
		xml.append("      </escidocComponents:properties>\n");
		xml
				.append("      <escidocComponents:content xlink:href=\"" + url + "\" storage=\"" + storage
						+ "\"/>\n");
		xml.append("    </escidocComponents:component>\n");
		return xml.toString();
	}
}

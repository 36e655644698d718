/*
 * Produces a context XML document declaring the context, prop, srel, xlink and xml prefixes. Name,
 * description and type are always present, and the organizational unit link is optional. Its
 * constructor overwrites every initialized field, so what is rendered is exactly what the caller
 * passed. The output is identical to Context's for the same four arguments.
 */
package de.velnevio.mpiwg.berlin.mpdl.escidoc;

public class ContextXmlTemplate {

	// Attributes can be null
	private String organizationalUnit = "/oum/organizational-unit/escidoc:ex3";

	private String name = "MPDL-XML-Test";

	private String description = "MPDL-XML-Test";

	private String type = "MpdlType";

	public ContextXmlTemplate(String organizationalUnit, String name, String description, String type) {
		this.organizationalUnit = organizationalUnit;
		this.name = name;
		this.description = description;
		this.type = type;

	}

	public String toXmlString() {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<context:context\n");
		xml.append("  xmlns=\"http://www.escidoc.de/schemas/context/0.7\"\n");
		xml.append("  xmlns:context=\"http://www.escidoc.de/schemas/context/0.7\"\n");
		xml.append("  xmlns:prop=\"http://escidoc.de/core/01/properties/\"\n");
		xml.append("  xmlns:srel=\"http://escidoc.de/core/01/structural-relations/\"\n");
		xml.append("  xmlns:xlink=\"http://www.w3.org/1999/xlink\"\n");
		xml.append("  xmlns:xml=\"http://www.w3.org/XML/1998/namespace\">\n");
		xml.append("  <context:properties>\n");
		xml.append("  <prop:name>" + name + "</prop:name>\n");
		xml.append("  <prop:description>" + description + "</prop:description>\n");
		xml.append("  <prop:type>" + type + "</prop:type>\n");
		// When organizationalUnit is null, the organizational-units element and its srel link are
		// both skipped, leaving the properties block with the three unconditional entries.
		if (organizationalUnit != null) {
			xml.append("  <prop:organizational-units>\n");
			xml.append("    <srel:organizational-unit\n");
			xml.append("      xlink:href=\"" + organizationalUnit + "\" />\n");
			xml.append("  </prop:organizational-units>\n");
		}
		xml.append("  </context:properties>\n");
		xml.append("</context:context>\n");
		return xml.toString();
	}

}

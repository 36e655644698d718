/*
 * Holds one analysis description and its xlink type and renders them as an empty analysis element,
 * with both values put into the attributes exactly as given.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

public class DonatusAnalysis {
	private String desc = null;
	private String xlinkType = null;
	
	public DonatusAnalysis(String desc, String xlinkType) {
		this.desc      = desc;
		this.xlinkType = xlinkType;
	}
	
	public String getDesc() {
		return this.desc;
	}

	public String getXmlString() {
		String xmlString = "<analysis desc=\"" + this.desc + "\" xlink:type=\"" + xlinkType + "\">";
			xmlString += "</analysis>";
		return xmlString;
	}
}

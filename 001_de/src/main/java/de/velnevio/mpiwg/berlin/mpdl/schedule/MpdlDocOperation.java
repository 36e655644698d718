package de.velnevio.mpiwg.berlin.mpdl.schedule;

import de.velnevio.mpiwg.berlin.mpdl.escidoc.MetadataRecord;

/**
 * One operation on a document of a document base ("echo", "archimedes" or "tei"): its source, its
 * destination "/docBase/language/fileName" and, once validated, its metadata record.
 */
public class MpdlDocOperation {
	private String operationName;
	private String srcUrl;
	private String uploadFileName;
	private String docBase;
	private String language;
	private String fileName;
	/**
	 * Null until setMdRecord is called.
	 */
	private MetadataRecord mdRecord;

	public MpdlDocOperation(String operationName, String srcUrl, String uploadFileName, String docBase, String language, String fileName) {
		this.operationName = operationName;
		this.srcUrl = srcUrl;
		this.uploadFileName = uploadFileName;
		this.docBase = docBase;
		this.language = language;
		this.fileName = fileName;
	}

	public String getDocBase() {
		return docBase;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * e.g. docBase "echo", language "la", fileName "Benedetti_1585.xml" gives
	 * "/echo/la/Benedetti_1585.xml", the form of eXist id that MpdlXmlRpcDocHandler expects.
	 */
	public String getDestUrl() {
		return "/" + docBase + "/" + language + "/" + fileName;
	}

	public MetadataRecord getMdRecord() {
		return mdRecord;
	}

	public void setMdRecord(MetadataRecord mdRecord) {
		this.mdRecord = mdRecord;
	}

}

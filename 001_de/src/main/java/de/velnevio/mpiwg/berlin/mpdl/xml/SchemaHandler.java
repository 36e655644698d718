/*
 * Validates an uploaded XML document against its declared document base ("echo", "archimedes" or
 * "tei") and builds the metadata record stored with it. The public validate method runs the whole
 * pipeline in a fixed order: file-name checks, RelaxNG schema validation, DOM parsing, a
 * root-structure check, format-specific metadata extraction, and required-field checks. If every
 * step passes, the record goes back through the MpdlDocOperation and the parsed node is returned.
 * The other public methods reuse the same XPath helpers and namespace contexts to list page-break
 * file names and to work out the page-image directory of a document.
 */
package de.velnevio.mpiwg.berlin.mpdl.xml;

import de.velnevio.mpiwg.berlin.mpdl.escidoc.MetadataRecord;
import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.schedule.MpdlDocOperation;
import de.velnevio.mpiwg.berlin.mpdl.util.StringUtilEscapeChars;
import de.velnevio.mpiwg.berlin.mpdl.util.Util;
import de.velnevio.mpiwg.berlin.mpdl.util.XmlUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Node;

/**
 * Holds no fields, so every call stands alone; each helper fetches the shared XmlUtil instance
 * again.
 */
public class SchemaHandler {
	
	/**
	 * Each check throws ApplicationException as soon as it fails. The MpdlDocOperation is only
	 * changed once metadata validation has passed, so a rejected document leaves no record on it.
	 */
	public Node validate(String fileName, MpdlDocOperation docOperation) throws ApplicationException {
		File destFile = new File(fileName);
		
		String docBase = docOperation.getDocBase();
        
        String fName = docOperation.getFileName();
        // The name checked here comes from the operation, not the fileName parameter; a name like
        // "doc.XML" is rejected because endsWith is case-sensitive.
        if (fName == null || fName.trim().equals("")) {
        	throw new ApplicationException("Your document file name is empty. Please specify a file name for your document.");
        }
        
        if (! fName.endsWith(".xml")) {
        	throw new ApplicationException("Your document file name does not end with \".xml\". Please specify a file name with the suffix \".xml\" for your document.");
        }
                               
		// Schema validation reads the file itself, before parsing. Only "echo" and "tei" have a
		// schema; "archimedes" documents skip this step.
		validateByRelaxNGSchema(destFile, docBase);

        Node docNode = parse(destFile);
        
        // Rejects a document whose root matches a different document base than the one requested,
        // before any metadata is read from it.
        validate(docNode, docBase);
        
        // Returns null for an unknown document base; the following validate call turns that null
        // into the "document base" error.
        MetadataRecord mdRecord = getMetadataRecord(docNode, docOperation);
        validate(mdRecord);
        
        docOperation.setMdRecord(mdRecord);       
        
        return docNode;
        
	} 
	
	/**
	 * Picks an extractor by document base and then sets the identifier from the destination URL.
	 * Any other base, or a null one, returns null without touching the document.
	 */
	public MetadataRecord getMetadataRecord(Node documentNode, MpdlDocOperation docOperation) throws ApplicationException {
		MetadataRecord mdRecord = null;
		
		String eXistIdentifier = docOperation.getDestUrl();
		
		String docBase = docOperation.getDocBase();
		
        // For echo, a dcterms:identifier in the document wins. The URL-derived "ECHO:<id>.xml" is
        // used only when that element yields null.
        if (docBase != null && docBase.equals("echo")) {   		
    		mdRecord = getMetadataRecordEcho(documentNode);
    		if (mdRecord != null) {
    			String identifier = mdRecord.getIdentifier();
    			if (identifier == null) {
    				String id = getIdByExistId(eXistIdentifier);
    				mdRecord.setIdentifier("ECHO:" + id + ".xml");         				
    			}
    		}
        } else if (docBase != null && docBase.equals("archimedes")) {   		
    		mdRecord = getMetadataRecordArchimedes(documentNode);
    		if (mdRecord != null) {
				// Archimedes and TEI records always get their identifier from the destination URL.
				// This overwrites the archimedes cvs_file value and fills the identifier that the
				// TEI extractor leaves null.
				String id = getIdByExistId(eXistIdentifier);
				mdRecord.setIdentifier("ARCHIMEDES:" + id + ".xml");   				
    		}
        } else if (docBase != null && docBase.equals("tei")) {   		
    		mdRecord = getMetadataRecordTEI(documentNode);
    		if (mdRecord != null) {
				String id = getIdByExistId(eXistIdentifier);
				mdRecord.setIdentifier("TEI:" + id + ".xml");   				
    		}
        }  
        
		// Every record returned from here carries the destination URL and the media type
		// "fulltext".
		if (mdRecord != null) {
			mdRecord.setEXistIdentifier(eXistIdentifier);
			mdRecord.setMediaType("fulltext");
		}
        
		return mdRecord;
	}
	
	/**
	 * Echo documents yield the file attribute of each echo:pb element. Archimedes documents yield
	 * "1" to "n", one per pb element. Any other base returns null.
	 */
	public ArrayList<String> getPBFileNames(Node documentNode, String docBase) throws ApplicationException {
		ArrayList<String> pbFileNamesArrayStr = null;
		
        if (docBase != null && docBase.equals("echo")) {
           	
    		XmlUtil xmlUtil = XmlUtil.getInstance();
    		NamespaceContext nsContext = getEchoNsContext(); 
    		pbFileNamesArrayStr = xmlUtil.evaluateToStringArray(documentNode, "//echo:pb/@file", nsContext);   		
        }
        
        else if (docBase != null && docBase.equals("archimedes")) {
        	XmlUtil xmlUtil = XmlUtil.getInstance();
        	// Only the number of matches matters here; the text of each pb element is discarded.
        	ArrayList<String> pbsStrArray = xmlUtil.evaluateToStringArray(documentNode, "//pb", null);
        	
        	if (pbsStrArray != null) {
        		pbFileNamesArrayStr = new ArrayList<String>();
                int countPBs = pbsStrArray.size();
                // Numbering starts at 1, so three pb elements give ["1", "2", "3"]. If the
                // evaluation returns null, the result stays null instead of an empty list.
                for (int i=1; i<=countPBs; i++) {
                	pbFileNamesArrayStr.add("" + i);
                }
        	}
        }  
              
		return pbFileNamesArrayStr;
	}
	
	/**
	 * Later rules override earlier ones: the library path first, then the archimedes path, then an
	 * explicit echo directory, and finally the subdirectory named in the directory's index.meta.
	 */
	public String getPageImgDir(MetadataRecord mdRecord) throws ApplicationException {
		String dcId = mdRecord.getIdentifier();
    	String id = getIdByDCIdentifier(dcId);
    	// The id comes from the record's identifier with its prefix and ".xml" suffix removed, so
    	// "ECHO:Test.xml" gives "/permanent/library/Test".
    	String imagesDocDirectory = "/permanent/library/" + id;  	
    	
        if (mdRecord.hasArchimedesDocBase()) {
        	imagesDocDirectory = "/permanent/archimedes/" + id;
        }
    	
    	// An echodir taken from echo metadata replaces the whole directory, not only the id part.
    	String echoDir = mdRecord.getEchoDir();
    	if (echoDir != null) {
    		imagesDocDirectory = echoDir;
    	}
    	
    	String pageImgSubDir = "pageimg";
    	
    	// Makes a remote request. When index.meta cannot be read or has no image entry, the
    	// subdirectory stays "pageimg"; for an archimedes record with id "Test" the result is
    	// "/permanent/archimedes/Test/pageimg".
    	String indexMetaPageImgDir = getIndexMetaDataPageImg(imagesDocDirectory);
    	if (indexMetaPageImgDir != null) {
    		pageImgSubDir = indexMetaPageImgDir;
    	}

    	//get page image dir
    	return imagesDocDirectory + "/" + pageImgSubDir;
	}
	
    private Node parse(File file) throws ApplicationException {
		XmlUtil xmlUtil = XmlUtil.getInstance();
		Node retNode = null;
		try {
			retNode = xmlUtil.doc(file);
		}
		catch (ApplicationException e) {
			// Keeps the parser's message but labels it as a source-file problem for the user.
			throw new ApplicationException("Your source file is not valid: " + e.getMessage());
		}
    	
		return retNode;
    }
    
    /**
     * Probes the root paths of all three formats and fails when a path other than the requested
     * base's one yields a non-null result. A base other than the three names passes here
     * unchanged.
     */
    private void validate(Node docNode, String docBase) throws ApplicationException {
		XmlUtil xmlUtil = XmlUtil.getInstance();
		NamespaceContext nsContext = getEchoNsContext();

		String echoTest = null;
		String archimedesTest = null;
		String teiTest = null;

		try {
    		// The two probes that take no namespace context match only unqualified elements, while
    		// the echo probe needs the echo prefix.
    		echoTest = xmlUtil.evaluateToString(docNode, "/echo:echo/echo:metadata", nsContext);
    		archimedesTest = xmlUtil.evaluateToString(docNode, "/archimedes/info", null);
    		teiTest = xmlUtil.evaluateToString(docNode, "/TEI/teiHeader", null);
		}
		catch (ApplicationException e) {
			throw new ApplicationException("Your source file is not an \"echo\" or \"archimedes\" file. Please proof that file.");
		}
        
    	// Six checks cover every pair of requested and detected formats; a document that matches
    	// its own base, or none of the probes, passes.
    	if (docBase.equals("echo") && archimedesTest != null) {
    		throw new ApplicationException("Your source file is an \"archimedes\" file. Please specify \"archimedes\" in your destination document base.");
    	}
    	
    	if (docBase.equals("echo") && teiTest != null) {
    		throw new ApplicationException("Your source file is a \"TEI\" file. Please specify \"TEI\" in your destination document base.");
    	}
    	
    	if (docBase.equals("archimedes") && echoTest != null) {
    		throw new ApplicationException("Your source file is an \"echo\" file. Please specify \"echo\" in your destination document base.");
    	}
    	
    	if (docBase.equals("archimedes") && teiTest != null) {
    		throw new ApplicationException("Your source file is a \"TEI\" file. Please specify \"TEI\" in your destination document base.");
    	}
    	
    	if (docBase.equals("tei") && archimedesTest != null) {
    		throw new ApplicationException("Your source file is an \"archimedes\" file. Please specify \"archimedes\" in your destination document base.");
    	}
    	
    	if (docBase.equals("tei") && echoTest != null) {
    		throw new ApplicationException("Your source file is an \"echo\" file. Please specify \"echo\" in your destination document base.");
    	}    	
    }
    
    /**
     * docBase must not be null here, since equals is called on it directly.
     */
    private void validateByRelaxNGSchema(File destFile, String docBase) throws ApplicationException {
		XmlUtil xmlUtil = XmlUtil.getInstance();
    	if (docBase.equals("echo")) {
    		URL echoSchemaUrl = getEchoRelaxNGSchemaUrl();
    		xmlUtil.validateByRelaxNG(destFile, echoSchemaUrl);
    	} else if (docBase.equals("tei")) {
    		URL teiSchemaUrl = getTeiLiteRelaxNGSchemaUrl();
    		xmlUtil.validateByRelaxNG(destFile, teiSchemaUrl);
    	}
    }
    
    /**
     * Built from the configured host, port and path constants. A malformed combination surfaces as
     * an ApplicationException wrapping the cause.
     */
    private URL getEchoRelaxNGSchemaUrl() throws ApplicationException {
    	String echoSchemaUrlStr = "http://" + MpdlConstants.MPDL_EXIST_HOST_NAME + ":" + MpdlConstants.MPDL_EXIST_PORT + MpdlConstants.MPDL_ECHO_RELAXNG_PATH; 
    	URL echoSchemaUrl = null;
    	try {
    		echoSchemaUrl = new URL(echoSchemaUrlStr);
    	} catch (MalformedURLException e) {
    		throw new ApplicationException(e);
    	}

    	return echoSchemaUrl;
    }
    
    /**
     * Same construction as the echo schema URL, with the TEI Lite schema path.
     */
    private URL getTeiLiteRelaxNGSchemaUrl() throws ApplicationException {
    	String schemaUrlStr = "http://" + MpdlConstants.MPDL_EXIST_HOST_NAME + ":" + MpdlConstants.MPDL_EXIST_PORT + MpdlConstants.MPDL_TEILITE_RELAXNG_PATH; 
    	URL schemaUrl = null;
    	try {
    		schemaUrl = new URL(schemaUrlStr);
    	} catch (MalformedURLException e) {
    		throw new ApplicationException(e);
    	}

    	return schemaUrl;
    }
            
    /**
     * A null record can only come from an unknown document base, hence the message. Fields are
     * checked in the order identifier, creator, title, so only the first missing one is reported.
     */
    private void validate(MetadataRecord mdRecord) throws ApplicationException {
    	if (mdRecord == null) {
    		throw new ApplicationException("Your destination document base is not \"echo\", \"archimedes\" or \"tei\". Please specify one of them.");
    	}
    	String identifier = mdRecord.getIdentifier();
    	String creator = mdRecord.getCreator();
    	String title = mdRecord.getTitle();
    	
    	// Whitespace-only values count as missing.
    	if (identifier == null || identifier.trim().equals("")) {
    		throw new ApplicationException("Your document file does not contain the metadata field: identifier");
    	}
    	
    	if (creator == null || creator.trim().equals("")) {
    		throw new ApplicationException("Your document file does not contain the metadata field: creator");
    	}
    	
    	if (title == null || title.trim().equals("")) {
    		throw new ApplicationException("Your document file does not contain the metadata field: title");
    	}
    }
    
    /**
     * Reads each Dublin Core field from echo:metadata and passes any non-null value through
     * deresolveXmlEntities before it goes into the record.
     */
    private MetadataRecord getMetadataRecordEcho(Node documentNode) throws ApplicationException {
    	XmlUtil xmlUtil = XmlUtil.getInstance();
    	NamespaceContext nsContext = getEchoNsContext();
    	   	    	
    	// These paths resolve dcterms through getEchoNsContext, which maps it to the URI without a
    	// trailing slash; elements in another dcterms namespace URI are not matched.
    	String identifier = xmlUtil.evaluateToString(documentNode, "/echo:echo/echo:metadata/dcterms:identifier", nsContext);
    	if (identifier != null) {
    		identifier = StringUtilEscapeChars.deresolveXmlEntities(identifier);  		
    	}
    	    	   	
    	String creator = xmlUtil.evaluateToString(documentNode, "/echo:echo/echo:metadata/dcterms:creator", nsContext);    	
    	if (creator != null) {
    		creator = StringUtilEscapeChars.deresolveXmlEntities(creator);   		
    	}
    	    	
    	String title = xmlUtil.evaluateToString(documentNode, "/echo:echo/echo:metadata/dcterms:title", nsContext);    	
    	if (title != null) {
    		title = StringUtilEscapeChars.deresolveXmlEntities(title);
    	}
    	
    	String language = xmlUtil.evaluateToString(documentNode, "/echo:echo/echo:metadata/dcterms:language", nsContext);
    	if (language != null) {
    		language = StringUtilEscapeChars.deresolveXmlEntities(language);
    	}
    	
    	// An empty or missing date leaves the date null; the record still passes validation, which
    	// does not check it.
    	String yearStr = xmlUtil.evaluateToString(documentNode, "/echo:echo/echo:metadata/dcterms:date", nsContext);
    	Date date = null;
    	if (yearStr != null && ! yearStr.equals("")) {
    		yearStr = StringUtilEscapeChars.deresolveXmlEntities(yearStr);
    		yearStr = (new Util()).toYearStr(yearStr);
    		if (yearStr != null) {
    			// The year becomes the first instant of that year in UTC. If toYearStr yields
    			// "1632", toDate gets "1632-01-01T00:00:00.000Z".
    			date = XmlUtil.getInstance().toDate(yearStr + "-01-01T00:00:00.000Z");
    		}
    	}
    	
    	String rights = xmlUtil.evaluateToString(documentNode, "/echo:echo/echo:metadata/dcterms:rights", nsContext);
    	if (rights != null) {
    		rights = StringUtilEscapeChars.deresolveXmlEntities(rights);
    	}
 
    	String license = xmlUtil.evaluateToString(documentNode, "/echo:echo/echo:metadata/dcterms:license", nsContext);
    	if (license != null) {
    		license = StringUtilEscapeChars.deresolveXmlEntities(license);
    	}
    	
    	String accessRights = xmlUtil.evaluateToString(documentNode, "/echo:echo/echo:metadata/dcterms:accessRights", nsContext);
    	if (accessRights != null) {
    		accessRights = StringUtilEscapeChars.deresolveXmlEntities(accessRights);
    	}
    	
    	// echodir and echolink are echo-only fields. getPageImgDir later uses echodir to override
    	// the image directory.
    	String echoDir = xmlUtil.evaluateToString(documentNode, "/echo:echo/echo:metadata/echo:echodir", nsContext);
    	if (echoDir != null) {
    		echoDir = StringUtilEscapeChars.deresolveXmlEntities(echoDir);
    	}
    	
    	String echoLink = xmlUtil.evaluateToString(documentNode, "/echo:echo/echo:metadata/echo:echolink", nsContext);
    	if (echoLink != null) {
    		echoLink = StringUtilEscapeChars.deresolveXmlEntities(echoLink);
    	}

    	// The two null arguments and "text/xml" are fixed for all three formats.
    	MetadataRecord mdRecord = new MetadataRecord(identifier, language, creator, title, null, null, "text/xml", rights, date);
    	mdRecord.setDocBase("echo");
    	mdRecord.setLicense(license);
    	mdRecord.setAccessRights(accessRights);
    	mdRecord.setEchoLink(echoLink);
    	mdRecord.setEchoDir(echoDir);
    	
    	return mdRecord;
    }
    
    /**
     * Archimedes files use unqualified elements under /archimedes/info, so no namespace context is
     * passed.
     */
    private MetadataRecord getMetadataRecordArchimedes(Node documentNode) throws ApplicationException {
    	XmlUtil xmlUtil = XmlUtil.getInstance();
    	   	    	
    	// The cvs_file value stored here is always replaced by getMetadataRecord with an
    	// identifier derived from the destination URL.
    	String identifier = xmlUtil.evaluateToString(documentNode, "/archimedes/info/cvs_file", null);
    	if (identifier != null) {
    		identifier = StringUtilEscapeChars.deresolveXmlEntities(identifier);  		
    	}
    	    	   	
    	String creator = xmlUtil.evaluateToString(documentNode, "/archimedes/info/author", null);    	
    	if (creator != null) {
    		creator = StringUtilEscapeChars.deresolveXmlEntities(creator);   		
    	}
    	    	
    	String title = xmlUtil.evaluateToString(documentNode, "/archimedes/info/title", null);
    	if (title != null) {
    		title = StringUtilEscapeChars.deresolveXmlEntities(title);
    	}
    	
    	String language = xmlUtil.evaluateToString(documentNode, "/archimedes/info/lang", null);
    	if (language != null) {
    		language = StringUtilEscapeChars.deresolveXmlEntities(language);
    	}
    	
    	String yearStr = xmlUtil.evaluateToString(documentNode, "/archimedes/info/date", null);
    	Date date = null;
    	if (yearStr != null && ! yearStr.equals("")) {
    		yearStr = StringUtilEscapeChars.deresolveXmlEntities(yearStr);
    		yearStr = (new Util()).toYearStr(yearStr);
    		if (yearStr != null) {
    			date = XmlUtil.getInstance().toDate(yearStr + "-01-01T00:00:00.000Z");
    		}
    	}
    	
    	// Rights, license and access rights are fixed for every archimedes document rather than
    	// read from the file.
    	String rights = "open access";
    	String license = "http://library.example/policy/oa_basics/declaration";
    	
    	String accessRights = "free";

    	MetadataRecord mdRecord = new MetadataRecord(identifier, language, creator, title, null, null, "text/xml", rights, date);
    	mdRecord.setDocBase("archimedes");
    	mdRecord.setLicense(license);
    	mdRecord.setAccessRights(accessRights);
    	
    	return mdRecord;
    }
    
    /**
     * All TEI paths need the TEI prefix, which getTeiNsContext maps to the TEI namespace.
     */
    private MetadataRecord getMetadataRecordTEI(Node documentNode) throws ApplicationException {
    	XmlUtil xmlUtil = XmlUtil.getInstance();
    	NamespaceContext nsContext = getTeiNsContext();
    	    	   	
    	// No identifier is read, so the record is built with a null identifier for
    	// getMetadataRecord to fill.
    	String creator = xmlUtil.evaluateToString(documentNode, "/TEI:TEI/TEI:teiHeader/TEI:fileDesc/TEI:titleStmt/TEI:author", nsContext);    	
    	if (creator != null) {
    		creator = StringUtilEscapeChars.deresolveXmlEntities(creator);   		
    	}
    	    	
    	String title = xmlUtil.evaluateToString(documentNode, "/TEI:TEI/TEI:teiHeader/TEI:fileDesc/TEI:titleStmt/TEI:title", nsContext);    	
    	if (title != null) {
    		title = StringUtilEscapeChars.deresolveXmlEntities(title);
    	}
    	
    	// The language comes from the ident attribute of langUsage/language, not from element
    	// text.
    	String language = xmlUtil.evaluateToString(documentNode, "/TEI:TEI/TEI:teiHeader/TEI:profileDesc/TEI:langUsage/TEI:language/@ident", nsContext);
    	if (language != null) {
    		language = StringUtilEscapeChars.deresolveXmlEntities(language);
    	}
    	
    	String yearStr = xmlUtil.evaluateToString(documentNode, "/TEI:TEI/TEI:teiHeader/TEI:fileDesc/TEI:publicationStmt/TEI:date", nsContext);
    	Date date = null;
    	if (yearStr != null && ! yearStr.equals("")) {
    		yearStr = StringUtilEscapeChars.deresolveXmlEntities(yearStr);
    		yearStr = (new Util()).toYearStr(yearStr);
    		if (yearStr != null) {
    			date = XmlUtil.getInstance().toDate(yearStr + "-01-01T00:00:00.000Z");
    		}
    	}
    	
    	// Missing availability falls back to "open access". The value is then never null, so it is
    	// passed through deresolveXmlEntities without a null check.
    	String rights = xmlUtil.evaluateToString(documentNode, "/TEI:TEI/TEI:teiHeader/TEI:fileDesc/TEI:publicationStmt/TEI:availability", nsContext);
    	if (rights == null) {
    		rights = "open access";
    	}
    	rights = StringUtilEscapeChars.deresolveXmlEntities(rights);
 
    	String license = "http://library.example/policy/oa_basics/declaration";
    	
    	// The status attribute of the same availability element gives the access rights, with
    	// "free" when it is absent.
    	String accessRights = xmlUtil.evaluateToString(documentNode, "/TEI:TEI/TEI:teiHeader/TEI:fileDesc/TEI:publicationStmt/TEI:availability/@status", nsContext);
    	if (accessRights == null) {
    		accessRights = "free";
    	}
    	accessRights = StringUtilEscapeChars.deresolveXmlEntities(accessRights);
    	
    	MetadataRecord mdRecord = new MetadataRecord(null, language, creator, title, null, null, "text/xml", rights, date);
    	mdRecord.setDocBase("tei");
    	mdRecord.setLicense(license);
    	mdRecord.setAccessRights(accessRights);
    	return mdRecord;
    }
    
    /**
     * Returns the image subdirectory named in index.meta, or null when the lookup fails or finds
     * nothing.
     */
    private String getIndexMetaDataPageImg(String imagesDocDirectory) throws ApplicationException {

    	String resultStr = null;
    	String nausikaaURLTexter = MpdlConstants.MPDL_DIGILIB_TEXTER_URL; 
    	
    	XmlUtil xmlUtil = XmlUtil.getInstance();
     	String pageImageDirectory = null;
    	try {
    		// The directory is appended after "?fn=" as is, not URL-encoded; the fetched document
    		// must have unqualified elements for the path below to match.
    		Node imagesDocDirectoryIndexMetaNode = xmlUtil.doc(nausikaaURLTexter + "?fn=" + imagesDocDirectory + "/index.meta");
	    	pageImageDirectory = xmlUtil.evaluateToString(imagesDocDirectoryIndexMetaNode, "/resource/meta/texttool/image", null);
    	} catch (Exception e) {
    		// a missing or unreadable index.meta leaves the default directory in place
    	}
		    
		if (pageImageDirectory != null) {
			resultStr = pageImageDirectory;
		}
		    	
    	return resultStr;
	}
	
	// the id is the part between the second "/" and ".xml"; otherwise the whole identifier
	private String getIdByExistId(String eXistIdentifier) {
		// A null destination URL gives a null id, which makes the identifier "ECHO:null.xml",
		// "ARCHIMEDES:null.xml" or "TEI:null.xml".
		String id = null;
		if (eXistIdentifier == null) {
			return null;
		}
		
		// The slash search starts at index 2, so a leading slash is skipped. "/echo/la/Test.xml"
		// gives slashes at 5 and 8, ".xml" at 13, and id "Test". "/a/b/c/Test.xml" gives "c/Test",
		// because everything after the second slash is kept.
		int firstDelimPos = eXistIdentifier.indexOf("/", 2);
		int secondDelimPos = eXistIdentifier.indexOf("/", firstDelimPos + 1);
		int thirdDelimPos = eXistIdentifier.indexOf(".xml", secondDelimPos + 1);		
		
    	// If any of the three positions is missing, the whole input is returned unchanged.
    	if (firstDelimPos != -1 && secondDelimPos != -1 && thirdDelimPos != -1) {
    		id = eXistIdentifier.substring(secondDelimPos + 1, thirdDelimPos);
    	} else {
    		id = eXistIdentifier;
    	}
    	
		return id;
	}
	
	/**
	 * Reverses the identifier prefixes set in getMetadataRecord, but only "ECHO:" and
	 * "ARCHIMEDES:" are stripped; "TEI:Test.xml" gives "TEI:Test".
	 */
	private String getIdByDCIdentifier(String dcIdentifier) {
		if (dcIdentifier == null || dcIdentifier.trim().equals("")) {
			return null;
		}
		
		// substring(5) drops exactly the five characters of "ECHO:". The "ARCHIMEDES:" check that
		// follows uses 11 for the same reason.
		if (dcIdentifier.startsWith("ECHO:")) {
			dcIdentifier = dcIdentifier.substring(5);
		}
		
		if (dcIdentifier.startsWith("ARCHIMEDES:")) {
			dcIdentifier = dcIdentifier.substring(11);
		}
	
		// Removes one trailing ".xml", so "ECHO:Test.xml" ends as "Test".
		if (dcIdentifier.endsWith(".xml")) {
			int size = dcIdentifier.length();
			dcIdentifier = dcIdentifier.substring(0, size-4);
		}

		return dcIdentifier;
	}
	
    /**
     * Returns a new fixed prefix-to-URI mapping on each call. It is used by every echo XPath here
     * and by getPBFileNames.
     */
    public NamespaceContext getEchoNsContext() {
		NamespaceContext nsContext = new NamespaceContext() {
			// Unknown prefixes map to null. A null prefix throws a NullPointerException, because
			// equals is called on it.
			public String getNamespaceURI(String prefix) {
				String uri;
				if (prefix.equals("de")) 
					uri = "http://www.mpiwg-berlin.velnevio.de/ns/de/1.0/";
				else if (prefix.equals("echo"))
					uri = "http://www.mpiwg-berlin.velnevio.de/ns/echo/1.0/";
				else if (prefix.equals("dc"))
					uri = "http://purl.org/dc/elements/1.1/";
				else if (prefix.equals("dcterms"))
					uri = "http://purl.org/dc/terms";
				else if (prefix.equals("dcq"))
					uri = "http://purl.org/dc/qualifiers/1.0/";
				else if (prefix.equals("xhtml"))
					uri = "http://www.w3.org/1999/xhtml";
				else if (prefix.equals("dct"))
					uri = "http://purl.org/dc/terms/1.0/";
				else if (prefix.equals("xlink"))
					uri = "http://www.w3.org/1999/xlink";
				else if (prefix.equals("rdf"))
					uri = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
				else if (prefix.equals("xsi"))
					uri = "http://www.w3.org/2001/XMLSchema-instance";
				else if (prefix.equals("mml"))
					uri = "http://www.w3.org/1998/Math/MathML";
				else
					uri = null;
				return uri;
			}

			// The inverse lookup of getNamespaceURI. A URI not listed returns null.
			public String getPrefix(String uri) {
				if (uri.equals("http://www.mpiwg-berlin.velnevio.de/ns/de/1.0/"))
					return "de";
				if (uri.equals("http://www.mpiwg-berlin.velnevio.de/ns/echo/1.0/"))
					return "echo";
				if (uri.equals("http://purl.org/dc/elements/1.1/"))
					return "dc";
				if (uri.equals("http://purl.org/dc/terms"))
					return "dcterms";
				if (uri.equals("http://purl.org/dc/qualifiers/1.0/"))
					return "dcq";
				if (uri.equals("http://www.w3.org/1999/xhtml"))
					return "xhtml";
				if (uri.equals("http://purl.org/dc/terms/1.0/"))
					return "dct";
				if (uri.equals("http://www.w3.org/1999/xlink"))
					return "xlink";
				if (uri.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#"))
					return "rdf";
				if (uri.equals("http://www.w3.org/2001/XMLSchema-instance"))
					return "xsi";
				if (uri.equals("http://www.w3.org/1998/Math/MathML"))
					return "mml";
				else
					return null;
			}

			// Dummy implementation
			public Iterator getPrefixes(String val) {
				// Returns null rather than an iterator, so callers that list prefixes get nothing
				// back.
				return null;
			}
		};

		return nsContext;
	}
    
    /**
     * The same pattern as getEchoNsContext, with a smaller table whose main entry is the TEI
     * prefix.
     */
    public NamespaceContext getTeiNsContext() {
 		NamespaceContext nsContext = new NamespaceContext() {
 			public String getNamespaceURI(String prefix) {
 				String uri;
 				// The prefix is case-sensitive: XPath expressions must write "TEI", matching the
 				// paths in getMetadataRecordTEI.
 				if (prefix.equals("TEI")) 
 					uri = "http://www.tei-c.org/ns/1.0";
 				else if (prefix.equals("xhtml"))
 					uri = "http://www.w3.org/1999/xhtml";
 				else if (prefix.equals("xlink"))
 					uri = "http://www.w3.org/1999/xlink";
 				else if (prefix.equals("mml"))
 					uri = "http://www.w3.org/1998/Math/MathML";
 				else
 					uri = null;
 				return uri;
 			}

 			public String getPrefix(String uri) {
 				if (uri.equals("http://www.tei-c.org/ns/1.0"))
 					return "TEI";
 				if (uri.equals("http://www.w3.org/1999/xhtml"))
 					return "xhtml";
 				if (uri.equals("http://www.w3.org/1999/xlink"))
 					return "xlink";
 				if (uri.equals("http://www.w3.org/1998/Math/MathML"))
 					return "mml";
 				else
 					return null;
 			}

 			// Dummy implementation
 			public Iterator getPrefixes(String val) {
 				// As in the echo context, prefix enumeration is not supported and null is
 				// returned.
 				return null;
 			}
 		};

 		return nsContext;
 	}
}

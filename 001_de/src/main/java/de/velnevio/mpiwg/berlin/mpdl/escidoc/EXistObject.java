/*
 * Writes a local content file together with its descriptive fields into one XML wrapper file. One
 * constructor records a collection and file name, the other a docbase, language and document name;
 * both take the content file. exportToXmlFile writes an <eXist> root with one escaped element per
 * non-null field, then the metadata record's XML when present, then the content file's raw bytes
 * inside <content>.
 */
package de.velnevio.mpiwg.berlin.mpdl.escidoc;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.util.StringUtilEscapeChars;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EXistObject {

	private String collection;
	private String fileName;
	/**
	 * Copied byte for byte into the export, without escaping.
	 */
	private File localFileContent;
	
	private String docbase;
	private String language;
	private String documentName;
	
	
	private MetadataRecord mdRecord;
	
	
	/**
	 * Leaves docbase, language and documentName null, so an export writes only collection and
	 * fileName.
	 */
	public EXistObject(String collection, String fileName, File localFileContent){
		this.collection = collection;
		this.fileName = fileName;
		this.localFileContent = localFileContent;
	}
	public EXistObject(String docbase, String language, String documentName, File localFileContent){
		this.docbase = docbase;
		this.language = language;
		this.documentName = documentName;
		this.localFileContent = localFileContent;
	}
	
	
	
	/**
	 * 
	 * @param destFile
	 * @throws ApplicationException
	 */
	public void exportToXmlFile(File destFile) throws ApplicationException {
		// destFile is overwritten, and the wrapper text is written as UTF-8.
		OutputStream out = null;
		InputStream in = null;
		
		
		try{
			out = new BufferedOutputStream(new FileOutputStream(destFile));
	        
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("utf-8"));
			out.write("<eXist>\n".getBytes("utf-8"));
			// collection
			if (collection!=null)
				out.write(("  <collection>"+ StringUtilEscapeChars.forXML(collection)+"</collection>\n").getBytes("utf-8"));
			// fileName
			if (fileName!=null)
				out.write(("  <fileName>"+ StringUtilEscapeChars.forXML(fileName)+"</fileName>\n").getBytes("utf-8"));

			// docbase
			if (docbase!=null)
				out.write(("  <docbase>"+ StringUtilEscapeChars.forXML(docbase)+"</docbase>\n").getBytes("utf-8"));
			// language
			if (language!=null)
				out.write(("  <language>"+ StringUtilEscapeChars.forXML(language)+"</language>\n").getBytes("utf-8"));
			// documentName
			if (documentName!=null)
				out.write(("  <documentName>"+ StringUtilEscapeChars.forXML(documentName)+"</documentName>\n").getBytes("utf-8"));

			
			// md record
			if (mdRecord!=null)
				out.write(mdRecord.toXmlString().getBytes("utf-8"));

			out.flush();

			// inputStream
			if (localFileContent!=null){
  				out.write("<content>\n".getBytes("utf-8"));
				in = new BufferedInputStream(new FileInputStream(localFileContent));
				
				// 20 * 1024 * 1000 = 20,480,000 bytes, allocated on each export that has content.
				int bufLen = 20*1024*1000; // 20M
				byte[] buf = new byte[bufLen];
				int len = 0;
				
				while((len=in.read(buf)) > 0 ) {
					out.write(buf,0,len);
				}	
				out.write("</content>\n".getBytes("utf-8"));
				out.flush();
			}

			out.write("</eXist>\n".getBytes("utf-8"));
			out.flush();
		} catch(FileNotFoundException e){
			throw new ApplicationException(e);
		} catch(IOException e){
            throw new ApplicationException(e);	        	
		} finally {
	        // Runs on every path; both streams are closed, and errors while closing are ignored.
	        try{
		        if (in!=null) in.close();
		        if (out!=null) out.close();
	        } catch(Exception e){
	        	
	        }
	        
		}
	}
	
	
}

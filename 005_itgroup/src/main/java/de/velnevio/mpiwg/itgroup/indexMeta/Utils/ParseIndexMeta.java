package de.velnevio.mpiwg.itgroup.indexMeta.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * Parse an IndexMeta Document
 * get image Path
 *
 */
public class ParseIndexMeta {
	
	private Document dom = null;
	
	/**
	 * The file is parsed once here; every query afterwards runs on the stored document.
	 */
	public ParseIndexMeta(IFile indexMetaFile)  throws JDOMException, IOException, CoreException {
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		InputStream is = indexMetaFile.getContents();
		// The stream is not closed here.
		dom = builder.build( is);	
	}
	/**
	 * get the simple path which is saved in every indexMeta
	 * @return
	 * @throws JDOMException
	 */
	@SuppressWarnings("unchecked")
	public String getPath() throws JDOMException {
		XPath xpath = XPath.newInstance( "//archive-path");	
		// Only the first archive-path anywhere in the document is used.
		Element el = (Element)xpath.selectSingleNode( dom);	
		if (el==null) return null;
		return el.getTextTrim();
	}
	/**
	 * join the simple path (getPath) with the relative Path of the image
	 * @return
	 * @throws JDOMException
	 */
	@SuppressWarnings("unchecked")
	public String getImagePath() throws JDOMException {
		String path = this.getPath();
		XPath xpath = XPath.newInstance( "//texttool/image");	
		Element el = (Element)xpath.selectSingleNode( dom);	
		if (el==null) return null;
		String imagePath = el.getTextTrim();
		// Without an archive-path there is no image path either; with "/a" and "img1" it is
		// "/a/img1".
		if (path==null) return null;
		return path+"/"+imagePath;		
	}
}

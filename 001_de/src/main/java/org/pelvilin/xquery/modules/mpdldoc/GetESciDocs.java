/*
 * Lists the documents of one document base as an in-memory XML tree. It picks the base's
 * container, fetches that container's XML through a REST session for the given cookie id, and
 * reads the child container ids and titles from it. It then writes one doc element per id, holding
 * the container id and an eXist id cut out of the matching title.
 */
package org.pelvilin.xquery.modules.mpdldoc;

import de.velnevio.mpiwg.berlin.mpdl.escidoc.ESciDocRestSession;
import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;

import java.util.ArrayList;

import org.exist.dom.QName;
import org.exist.dom.memtree.MemTreeBuilder;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.Type;

public class GetESciDocs extends BasicFunction {
	    
	public final static FunctionSignature signature = new FunctionSignature(
            new QName("escidoc-get-docs", "http://exist-db.org/xquery/mpdldoc", "mpdldoc"),
            "A function which delivers all eSciDoc documents restricted to the first argument: docbase." +
            		"Second argument is the cookieId.",
            new SequenceType[]{
	        		new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
	        		new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)
				},
            new SequenceType(Type.NODE, Cardinality.EXACTLY_ONE));

    public GetESciDocs(XQueryContext context) {
        super(context, signature);
    }

    public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {    	
    	try {
        	Sequence firstSeq = args[0];
        	Sequence secondSeq = args[1];
        	if (firstSeq.isEmpty() || secondSeq.isEmpty()) 
        		return Sequence.EMPTY_SEQUENCE; 
        	String firstSeqStrValue = firstSeq.getStringValue();
        	String docBase = null;
        	if (!firstSeqStrValue.equals(""))
        		docBase = firstSeqStrValue;
        	// The value "archimedes" selects its own container constant; any other value,
        	// including an empty string, uses the echo container.
        	String docBaseContainerId = MpdlConstants.MPDL_ESCIDOC_ECHO_CONTAINER_ID;
        	if (docBase != null && docBase.equals("archimedes"))
        		docBaseContainerId = MpdlConstants.MPDL_ESCIDOC_ARCHIMEDES_CONTAINER_ID;
        	String secondSeqStrValue = secondSeq.getStringValue();
        	String eSciDocCookieId = null;
        	if (!secondSeqStrValue.equals(""))
        		eSciDocCookieId = secondSeqStrValue;
        	ESciDocRestSession eSciDocSession = ESciDocRestSession.getInstance(eSciDocCookieId);
			String containerXmlStr = eSciDocSession.getContainer(docBaseContainerId);
			ArrayList<String> containerIdsOfDocBaseContainer = eSciDocSession.getContainerIds(containerXmlStr);
			// The titles list is read at the same index as the ids list, so it must have at least
			// as many entries.
			ArrayList<String> containerTitlesOfDocBaseContainer = eSciDocSession.getContainerTitles(containerXmlStr);
			// A null id list gives the empty sequence, while an empty list gives a documents
			// element with no children.
			if (containerIdsOfDocBaseContainer != null) {
				String containerId = null;
				String containerTitle = null;
				String existId = null;
				MemTreeBuilder builder = context.getDocumentBuilder();
				// Each endElement closes the innermost open element, so the nesting is documents,
				// then doc, then the container-id and exist-id fields in that order.
				builder.startElement("", "documents", "documents", null);
				for (int i=0; i<containerIdsOfDocBaseContainer.size(); i++) {		             
					builder.startElement("", "doc", "doc", null);
					
					builder.startElement("", "container-id", "container-id", null);
					containerId = containerIdsOfDocBaseContainer.get(i);
					builder.characters(containerId);
					builder.endElement();
					
					builder.startElement("", "exist-id", "exist-id", null);
					containerTitle = containerTitlesOfDocBaseContainer.get(i);
					existId = "";
					if (containerTitle != null) {
						// The id is the text that follows "document-id:" and one further
						// character, up to and including the next ".xml". For example, a title
						// ending in "document-id: /a/b.xml" gives "/a/b.xml".
						int beginIndex = containerTitle.indexOf("document-id:");
						int endIndex = containerTitle.indexOf(".xml", beginIndex);
						// If either marker is missing, the exist-id element is written empty.
						if (beginIndex >= 0 && endIndex > 0) {
							existId = containerTitle.substring(beginIndex + 13, endIndex + 4);
							builder.characters(existId);
						}
					}
					builder.endElement();
					
					builder.endElement();
				}
				builder.endElement();
				return builder.getDocument();
			} else {
				return Sequence.EMPTY_SEQUENCE;
			}
    	} catch (ApplicationException ex) {
    		// Library failures are rethrown as XPathException, so the calling query sees an error
    		// rather than an empty result.
    		throw new XPathException(ex);
    	}
    }

}

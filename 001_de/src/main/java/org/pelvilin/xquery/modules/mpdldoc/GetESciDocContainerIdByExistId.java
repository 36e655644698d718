/*
 * Looks up the container id recorded for an eXist document id, using a REST session obtained for
 * the cookie id in the second argument. It returns the container id as one string, or an empty
 * string when none is found.
 */
package org.pelvilin.xquery.modules.mpdldoc;

import de.velnevio.mpiwg.berlin.mpdl.escidoc.ESciDocRestSession;
import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;

import org.exist.dom.QName;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.StringValue;
import org.exist.xquery.value.Type;
import org.exist.xquery.value.ValueSequence;

public class GetESciDocContainerIdByExistId extends BasicFunction {
	    
	public final static FunctionSignature signature = new FunctionSignature(
            new QName("escidoc-get-containerid", "http://exist-db.org/xquery/mpdldoc", "mpdldoc"),
            "A function which delivers the container id of the first argument: existId." +
            		"Second argument is the cookieId.",
            new SequenceType[]{
	        		new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
	        		new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)
				},
            new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE));

    public GetESciDocContainerIdByExistId(XQueryContext context) {
        super(context, signature);
    }

    public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {    	
    	try {
        	Sequence firstSeq = args[0];
        	Sequence secondSeq = args[1];
        	// If either argument is an empty sequence, the function returns the empty sequence and
        	// contacts no session.
        	if (firstSeq.isEmpty() || secondSeq.isEmpty()) 
        		return Sequence.EMPTY_SEQUENCE;
        	String firstSeqStrValue = firstSeq.getStringValue();
        	String existId = null;
        	// An empty string is passed on as null, not as "", for both the document id and the
        	// cookie id.
        	if (!firstSeqStrValue.equals(""))
        		existId = firstSeqStrValue;
        	String secondSeqStrValue = secondSeq.getStringValue();
        	String eSciDocCookieId = null;
        	if (!secondSeqStrValue.equals(""))
        		eSciDocCookieId = secondSeqStrValue;
        	// getInstance receives the cookie id, which may be null, and the lookup runs on the
        	// session it returns.
        	ESciDocRestSession eSciDocSession = ESciDocRestSession.getInstance(eSciDocCookieId);
        	String eSciDocContainerId = eSciDocSession.getContainerIdByEXistId(existId);
        	ValueSequence result = new ValueSequence();
        	
        	// A null result from the lookup becomes an empty string, so one item is always
        	// returned here.
        	if (eSciDocContainerId != null) {            		
        		result.add(new StringValue(eSciDocContainerId));
        	} else {
        		result.add(new StringValue(""));            		
    		}
    	    return result;
    	} catch (ApplicationException ex) {
    		throw new XPathException(ex);
    	}
    }

}

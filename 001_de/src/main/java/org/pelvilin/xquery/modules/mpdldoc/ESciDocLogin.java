/*
 * Logs in with a user name and password through ESciDocRestSession.login and returns the cookie id
 * it gives back as one string.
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

public class ESciDocLogin extends BasicFunction {
	    
	public final static FunctionSignature signature = new FunctionSignature(
            new QName("escidoc-login", "http://exist-db.org/xquery/mpdldoc", "mpdldoc"),
            "A function which delivers an eSciDoc cookie id for the given login name and password",
            new SequenceType[]{
	        		new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
	        		new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)
				},
            new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE));

    public ESciDocLogin(XQueryContext context) {
        super(context, signature);
    }

    public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {    	
    	try {
        	Sequence firstSeq = args[0];
        	Sequence secondSeq = args[1];
        	// If either argument is empty, the function returns the empty sequence without calling
        	// login.
        	if (firstSeq.isEmpty() || secondSeq.isEmpty()) 
        		return Sequence.EMPTY_SEQUENCE; 
        	String userName = firstSeq.getStringValue();
        	String pw = secondSeq.getStringValue();
        	String eSciDocCookieId = ESciDocRestSession.login(userName, pw);
        	ValueSequence resultSequence = new ValueSequence();
        	// A null cookie id from login becomes an empty string, so a login that fails without
        	// an exception still returns one item.
        	StringValue strValCookieId = new StringValue("");
        	if (eSciDocCookieId != null) {
        		strValCookieId = new StringValue(eSciDocCookieId);
        	}
        	resultSequence.add(strValCookieId);
    	    return resultSequence;
    	} catch (ApplicationException ex) {
    		throw new XPathException(ex);
    	}
    }

}

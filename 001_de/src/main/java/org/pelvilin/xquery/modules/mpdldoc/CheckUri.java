/*
 * Reports whether a uri answers an HTTP GET within a timeout. It returns true for an empty uri
 * argument or for a status below 400, and false for a status of 400 or more or for any I/O
 * failure.
 */
package org.pelvilin.xquery.modules.mpdldoc;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.exist.dom.QName;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.BooleanValue;
import org.exist.xquery.value.NumericValue;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.Type;

public class CheckUri extends BasicFunction {
	    
	public final static FunctionSignature signature = new FunctionSignature(
            new QName("check-uri", "http://exist-db.org/xquery/mpdldoc", "mpdldoc"),
            "A function which checks the uri-string if it is available within a timeout value (in ms).",
            new SequenceType[]{
	        		new SequenceType(Type.STRING, Cardinality.ZERO_OR_ONE),
	        		new SequenceType(Type.INTEGER, Cardinality.ZERO_OR_ONE)
				},
            new SequenceType(Type.BOOLEAN, Cardinality.EXACTLY_ONE)		
	        );

    public CheckUri(XQueryContext context) {
        super(context, signature);
    }

    public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
    	BooleanValue value = BooleanValue.TRUE;
    	HttpClient httpClient = new HttpClient();
    	GetMethod method = null;
    	try {    		
        	Sequence firstSeq = args[0];
        	Sequence secondSeq = args[1];
        	if (firstSeq.isEmpty()) 
        		return value; 
        	String uriStr = firstSeq.getStringValue();
        	// The timeout defaults to 2000 ms when the second argument is empty; a call with (uri,
        	// 500) sets each limit below to 500 ms.
        	int milliseconds = 2000;
        	if (!secondSeq.isEmpty()) {   		
        		NumericValue timeout = (NumericValue)secondSeq.convertTo(Type.NUMBER);
        		milliseconds = timeout.getInt();
        	}
        	
        	// The same value bounds socket reads, opening the connection and waiting for a
        	// connection from the manager; the manager's limit is given as a Long.
        	httpClient.getParams().setParameter("http.socket.timeout", new Integer(milliseconds));
        	httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(milliseconds);
        	httpClient.getParams().setParameter("http.connection-manager.timeout",
				    		                        new Long(milliseconds));
    		method = new GetMethod(uriStr);
    		method.getParams().setParameter("http.socket.timeout", new Integer(milliseconds));
    		method.setFollowRedirects(true);
    		// a not-found or server-error answer: the uri is not available
    		if (httpClient.executeMethod(method) >= 400)
    			value = BooleanValue.FALSE;
        } catch (IOException ex) {
        	// Connect and read timeouts arrive here as IOExceptions, so a host that does not
        	// answer in time gives false.
        	value = BooleanValue.FALSE;
        	return value; 
        } finally {
        	// The connection is released on every path once a method has been created, including
        	// the early return from the catch block.
        	if (method != null)
        		method.releaseConnection();
        }
		return value; 
    }

}

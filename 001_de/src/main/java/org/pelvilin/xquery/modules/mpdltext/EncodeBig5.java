/*
 * Exposes a one-argument XQuery function that turns its string argument into the URL-encoded bytes
 * of its Big5 form, returned as one string item. eval handles the empty-sequence case and passes
 * the work to the static encodeBig5, which GetBig5EncodedTerms also calls for each token.
 */
package org.pelvilin.xquery.modules.mpdltext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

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

/**
 * Implements mpdltext:encode-big5. It URL-encodes a (Chinese) string in the Big5 charset, e.g.
 * "學文" gives "%BE%C7%A4%E5".
 */
public class EncodeBig5 extends BasicFunction
{

   /**
    * Accepts any number of strings. An empty argument yields the empty sequence; otherwise eval
    * returns exactly one string.
    */
   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("encode-big5",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which delivers the Big5 encoding (URL encoded) of the given string",
                   new SequenceType[] { 
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)},
                   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)
           );

   public EncodeBig5(XQueryContext context)
   {
	   super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
   throws XPathException {
	   
       Sequence inputStrSeq = args[0];
       
       if(inputStrSeq.isEmpty()) {
    		   return Sequence.EMPTY_SEQUENCE;
       }
       
       ValueSequence result = new ValueSequence();
       // URLEncoder also turns a space into "+", so "a b" comes back as "a+b"; ASCII letters and
       // digits pass through unchanged.
       result.add(new StringValue(encodeBig5(inputStrSeq.getStringValue())));
       
       return result;
   }

   /**
    * URL-encodes a string in the Big5 charset; a character Big5 lacks becomes "%3F" ("?").
    */
   static String encodeBig5(String inputStr) throws XPathException {
	   try {
		   return URLEncoder.encode(inputStr, "Big5");
	   } catch (UnsupportedEncodingException e) {
		   // Raised only if the running JVM has no Big5 charset; it reaches the query as an
		   // XPathException.
		   throw new XPathException(e);
	   }
   }
}

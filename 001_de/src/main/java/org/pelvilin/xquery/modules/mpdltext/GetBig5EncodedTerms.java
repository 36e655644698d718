/*
 * Tokenizes its string argument with the "zh" analyzer and encodes every token through
 * EncodeBig5.encodeBig5. It returns one string item per token, in token order.
 */
package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlTokenizerAnalyzer;

import java.util.ArrayList;

import org.apache.lucene.analysis.Token;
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
 * Implements mpdltext:get-big5-encoded-terms. It tokenizes a Chinese string (one term per
 * ideograph) and delivers each term URL-encoded in Big5, in the order of the string.
 */
public class GetBig5EncodedTerms extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("get-big5-encoded-terms",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which delivers the terms of the given Chinese string, each in its Big5 encoding (URL encoded)",
                   new SequenceType[] { 
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)},
                   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)
           );

   public GetBig5EncodedTerms(XQueryContext context)
   {
	   super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
   throws XPathException {
	   
       Sequence inputStrSeq = args[0];
       
       // An empty argument gives the empty sequence. A non-empty string that yields no tokens
       // gives an empty ValueSequence instead.
       if(inputStrSeq.isEmpty()) {
    		   return Sequence.EMPTY_SEQUENCE;
       }
       
       ValueSequence result = new ValueSequence();
       try {
    	   // A new analyzer is built on each call.
    	   MpdlTokenizerAnalyzer tokenizerAnalyzer = new MpdlTokenizerAnalyzer("zh");
    	   ArrayList<Token> tokens = tokenizerAnalyzer.getToken(inputStrSeq.getStringValue());
    	   for(int i = 0; i < tokens.size(); i++) {
    		   Token token = tokens.get(i);
    		   // Lucene's term buffer can be longer than the term, so only the first termLength
    		   // characters are taken. Using the whole buffer would append leftover characters to
    		   // the term.
    		   String term = new String(token.termBuffer(), 0, token.termLength());
    		   // Each token goes through the same encoding as encode-big5, so a character Big5
    		   // lacks gives the same result here as there.
    		   result.add(new StringValue(EncodeBig5.encodeBig5(term)));
    	   }
       } catch (ApplicationException e) {
    	   // An ApplicationException from the analyzer is wrapped, so it reaches the query as an
    	   // XPathException.
    	   throw new XPathException(e);
       }
       
       return result;
   }
}

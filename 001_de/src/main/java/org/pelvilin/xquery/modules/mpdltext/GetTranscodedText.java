/*
 * Provides the XQuery function transcode, which converts a text from one character coding to
 * another. It hands the from coding, the to coding and the text, in that order, to the LexHandler
 * singleton's transcode method and wraps the returned string as the single result item. An
 * ApplicationException raised while getting the handler or converting the text is rethrown as
 * XPathException.
 */
package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.db.LexHandler;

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

public class GetTranscodedText extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("transcode",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which transcodes the given string to the given coding. First parameter is the from coding (e.g. buckwalter), second parameter is the to coding (e.g. unicode) and third parameter is the text which should be transcoded.",
                   new SequenceType[] { 
            		   new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
            		   new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
            		   new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)},               
                   new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)
           );

   public GetTranscodedText(XQueryContext context)
   {
   	super(context, signature);
   }

	public Sequence eval(Sequence[] args, Sequence contextSequence)
	throws XPathException {
	   
	       Sequence fromEncodingSeq = args[0];
	       Sequence toEncodingSeq = args[1];
	       Sequence inputStrSeq = args[2];
	       String fromEncoding = "";
	       String toEncoding = "";
	       String inputStr = "";
	       
	       // Only the two coding names are checked for emptiness, and if either is empty the
	       // function returns the empty sequence. The input text is read without such a check.
	       if(fromEncodingSeq.isEmpty() || toEncodingSeq.isEmpty()) {
	    		   return Sequence.EMPTY_SEQUENCE;
	       }
	       
	       fromEncoding = fromEncodingSeq.getStringValue();
	       toEncoding = toEncodingSeq.getStringValue();
	       inputStr = inputStrSeq.getStringValue();
	       String transcodedStr = null;
	       
		   try {
			   LexHandler lexHandler = LexHandler.getInstance();
		   
			   // The coding names go to transcode exactly as the caller gave them, with no
			   // trimming or case change applied here.
			   transcodedStr = lexHandler.transcode(fromEncoding, toEncoding, inputStr);
		} catch (ApplicationException e) {
			throw new XPathException(e);
		}
		   
		   ValueSequence result = new ValueSequence();
		   result.add(new StringValue(transcodedStr));
	       
	       return result;
	}
}

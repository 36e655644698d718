/*
 * Looks up the variants of a query's words for a language in the Donatus cache singleton. It
 * concatenates their forms, in list order, into a single string item.
 */
package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusCache;
import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusVariant;
import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;

import java.util.ArrayList;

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
 * Implements mpdltext:get-donatus-query-variants. It joins the forms of the variants that the
 * Donatus cache has for the words of the query into one "|"-separated string.
 */
public class GetDonatusQueryVariants extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("get-donatus-query-variants",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which delivers the variants (seperated by |) of a given Lucene query string of a given language by the Donatus cache",
                   new SequenceType[] { 
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)},
                   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)
           );

   public GetDonatusQueryVariants(XQueryContext context)
   {
	   super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
   throws XPathException {
	   
       Sequence langSeq = args[0];
       Sequence luceneQueryStringSeq = args[1];
       
       // If either argument is empty, the result is the empty sequence, so a caller can tell
       // missing input from a query without variants.
       if(langSeq.isEmpty() || luceneQueryStringSeq.isEmpty()) {
    		   return Sequence.EMPTY_SEQUENCE;
       }
       
       String language = langSeq.getStringValue();
       String luceneQueryString = luceneQueryStringSeq.getStringValue();
       
       ValueSequence result = new ValueSequence();
       // Stays "" when the cache returns no variants, so that case still yields one empty string
       // rather than the empty sequence.
       String resultStr = "";
       
       try
       {
    	   // The language is passed first and the query second, in the order the signature
    	   // declares them.
    	   ArrayList<DonatusVariant> variants = DonatusCache.getInstance().getQueryVariants(language, luceneQueryString);
    	   for(int i = 0; i < variants.size(); i++)
    	   {
    		   // The separator goes in front of every form but the first, so the forms amor and
    		   // amoris give "amor|amoris", with no leading or trailing bar.
    		   if(i > 0)
    			   resultStr = resultStr + "|";
    		   resultStr = resultStr + variants.get(i).getForm();
    	   }
       }
       catch (ApplicationException e)
       {
          // Cache failures surface as XPathException.
          throw new XPathException(e);
       }
       
       result.add(new StringValue(resultStr));
       return result;
   }
}

/*
 * Looks up the morphological forms of the words of a Lucene query in the shared MorphologyCache
 * and joins their form names with "|" into one string. That single string is returned inside a
 * sequence even when the cache finds no forms, so callers then get one empty string rather than
 * the empty sequence. Only an empty language or query argument gives the empty sequence. Failures
 * in the cache surface as an XPathException.
 */
package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Form;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.MorphologyCache;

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
 * Implements mpdltext:get-query-morph-forms. It delivers all forms of the lemmas of the words of a
 * Lucene query as one "|"-separated string: "" if none is found.
 */
public class GetQueryMorphForms extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("get-query-morph-forms",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which delivers the morphological forms (seperated by |) of a given Lucene query string of a given language by the MPDL language technology",
                   new SequenceType[] { 
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)},
                   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)
           );

   public GetQueryMorphForms(XQueryContext context)
   {
	   super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
   throws XPathException {
	   
       Sequence langSeq = args[0];
       Sequence luceneQueryStringSeq = args[1];
       
       // Empty arguments give the empty sequence, which differs from a query with no forms: that
       // returns one empty string.
       if(langSeq.isEmpty() || luceneQueryStringSeq.isEmpty()) {
    		   return Sequence.EMPTY_SEQUENCE;
       }
       
       String language = langSeq.getStringValue();
       String luceneQueryString = luceneQueryStringSeq.getStringValue();
       String resultStr = "";
       
       try
       {
    	   MorphologyCache morphologyCache = MorphologyCache.getInstance();
    	   ArrayList<Form> forms = morphologyCache.getFormsByLuceneQuery(language, luceneQueryString, true);
    	   for(int i = 0; i < forms.size(); i++)
    	   {
    		   // The separator goes before every form but the first, so the forms a, b and c give
    		   // "a|b|c", and a single form gives just its name.
    		   if(i > 0)
    		   {
    			   resultStr = resultStr + "|";
    		   }
    		   resultStr = resultStr + forms.get(i).getFormName();
    	   }
       }
       catch (ApplicationException e)
       {
           throw new XPathException(e);
       }
       
       ValueSequence result = new ValueSequence();
       // Exactly one string item is always returned on this path, although the signature allows
       // ZERO_OR_MORE.
       result.add(new StringValue(resultStr));
       return result;
   }
}

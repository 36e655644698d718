/*
 * Provides the XQuery function get-query-regularizations, which turns a Lucene query string into
 * one string of regularization originals joined by "|". eval first asks the RegularizationManager
 * singleton for originals of the query string as a whole. It then asks the MorphologyCache
 * singleton for the forms matching the query and asks the manager again for each form's name. Hits
 * are appended in that order with duplicates kept, and the trailing separator is cut at the end.
 * An ApplicationException from either singleton is rethrown as XPathException.
 */
package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.doc.regularization.RegularizationManager;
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

public class GetQueryRegularizations extends BasicFunction
{

   /**
    * Both parameters, language and then query string, accept empty sequences; the result is either
    * empty or a single string.
    */
   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("get-query-regularizations",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which delivers regularizations (seperated by |) of a given Lucene query string of a given language by the MPDL language technology",
                   new SequenceType[] { 
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)},
                   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)
           );

   public GetQueryRegularizations(XQueryContext context)
   {
	   super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
   throws XPathException {
	   
       Sequence langSeq = args[0];
       Sequence luceneQueryStringSeq = args[1];
       String language = "";
       String luceneQueryString = "";
       
       // An empty language or query yields the empty sequence, whereas finding no originals yields
       // one empty string, so callers can see two different "nothing" results.
       if(langSeq.isEmpty() || luceneQueryStringSeq.isEmpty()) {
    		   return Sequence.EMPTY_SEQUENCE;
       }
       
       language = langSeq.getStringValue();
       luceneQueryString = luceneQueryStringSeq.getStringValue();
       
       ValueSequence result = new ValueSequence();
       String resultStr = "";
       // Set only when a nonempty list has been appended; it decides below whether resultStr has a
       // trailing "|" to remove.
       boolean regOrigFormsFound = false;
       
       try
       {
    	   RegularizationManager regManager = RegularizationManager.getInstance();
    	   
    	   ArrayList<String> regOrigForms = regManager.getRegOrigsByNormLuceneQueryString(language, luceneQueryString);
    	   if((regOrigForms != null) && (regOrigForms.size() > 0))
    	   {
    		   regOrigFormsFound = true;
    		   for(int i = 0; i < regOrigForms.size(); i++)
    		   {
    			   String regOrigForm = regOrigForms.get(i);
    			   // Each original is followed by "|", so once anything is added resultStr ends
    			   // with a separator.
    			   resultStr = resultStr + regOrigForm +"|";
    		   }
    	   }
	       
    	   MorphologyCache morphologyCache = MorphologyCache.getInstance();
    	   ArrayList<Form> resultVariants = morphologyCache.getFormsByLuceneQuery(language, luceneQueryString, true);
	        	
	    	   for(int i = 0; i < resultVariants.size(); i++)
	    	   {
	    		   Form form = resultVariants.get(i);
	    		   
	    		   String formName = form.getFormName();
	    		   
	    		   // Each morphological form name is looked up as if it were a query string, and
	    		   // originals already found for the query or for another form are appended again.
	    		   regOrigForms = regManager.getRegOrigsByNormLuceneQueryString(language, formName);
	    		   if((regOrigForms != null) && (regOrigForms.size() > 0))
	    		   {
	    			   regOrigFormsFound = true;
	    			    for(int j = 0; j < regOrigForms.size(); j++)
	    			    {
	    			    	String regOrigForm = regOrigForms.get(j);
	    			    	resultStr = resultStr + regOrigForm +"|";
	    			    }
	    		   }
	    	   }
        }
        catch (ApplicationException e)
        {
           throw new XPathException(e);
        }
        
        // Finding nothing gives a single empty string rather than the empty sequence.
        if(!regOrigFormsFound)
        {
     	   result.add(new StringValue(""));
        }
        else
        {
     	   // Removes the final "|": for originals "a" and "b", resultStr "a|b|" becomes "a|b".
     	   // regOrigFormsFound guarantees there is at least one character to cut.
     	   resultStr = resultStr.substring(0, resultStr.length() - 1);
     	   result.add(new StringValue(resultStr));
        }
        
        return result;
   }
}

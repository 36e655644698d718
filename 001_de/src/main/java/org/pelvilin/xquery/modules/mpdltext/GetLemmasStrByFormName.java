package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Lemma;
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
 * Implements mpdltext:get-lemmas-str-by-form-name. It delivers the lemma names of a (normalized)
 * form as one string, separated by blanks: "" if the form is unknown.
 */
public class GetLemmasStrByFormName extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("get-lemmas-str-by-form-name",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which delivers the lemma names (seperated by blanks) of a given form name of a given language by the MPDL language technology. First parameter is the language, second parameter is the form name.",
                   new SequenceType[] { 
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)},
                   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)
           );

   public GetLemmasStrByFormName(XQueryContext context)
   {
	   super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
   throws XPathException {
	   
       Sequence langSeq = args[0];
       Sequence formNameSeq = args[1];
       
       if(langSeq.isEmpty() || formNameSeq.isEmpty()) {
    		   return Sequence.EMPTY_SEQUENCE;
       }
       
       String language = langSeq.getStringValue();
       String formName = formNameSeq.getStringValue();
       String resultStr = "";
       
       try
       {
    	   MorphologyCache morphologyCache = MorphologyCache.getInstance();
    	   ArrayList<Lemma> lemmas = morphologyCache.getLemmasByFormName(language, formName, true);
    	   for(int i = 0; i < lemmas.size(); i++)
    	   {
    		   if(i > 0)
    		   {
    			   resultStr = resultStr + " ";
    		   }
    		   resultStr = resultStr + lemmas.get(i).getLemmaName();
    	   }
       }
       catch (ApplicationException e)
       {
           throw new XPathException(e);
       }
       
       ValueSequence result = new ValueSequence();
       result.add(new StringValue(resultStr));
       return result;
   }
}

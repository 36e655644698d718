/*
 * Gives the lexicon entry keys of one form in one language as a sequence of strings. The keys come
 * from LexHandler in the order it returns them, and the normalize flag is passed through to it.
 * Empty language or form arguments give the empty sequence, and so does a null answer from
 * LexHandler. An ApplicationException is rethrown as an XPathException.
 */
package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.db.LexHandler;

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
 * Implements mpdltext:get-lex-entry-keys-by-form-name: the keys under which the lexica of the
 * language have entries for a form, i.e. the form itself and its lemmas (LexHandler.getLexEntryKeys).
 */
public class GetLexEntryKeysByFormName extends BasicFunction
{

   /**
    * The result type is ZERO_OR_MORE strings, which matches eval returning an empty ValueSequence
    * when no keys are found.
    */
   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("get-lex-entry-keys-by-form-name",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which delivers the lexicon entry keys (the form and its lemmas) of a given form name of a given language. First parameter is the language, second parameter is the form name, " +
                   "third parameter tells whether the form is normalized before its lemmas are looked up.",
                   new SequenceType[] { 
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                		   new SequenceType(Type.BOOLEAN, Cardinality.EXACTLY_ONE)},
                   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)
           );

   public GetLexEntryKeysByFormName(XQueryContext context)
   {
	   super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
   throws XPathException {
	   
       Sequence langSeq = args[0];
       Sequence formNameSeq = args[1];
       // Returning early for empty arguments means LexHandler.getInstance is not reached.
       if(langSeq.isEmpty() || formNameSeq.isEmpty()) {
    	   return Sequence.EMPTY_SEQUENCE;
       }
       String language = langSeq.getStringValue();
       String formName = formNameSeq.getStringValue();
       // effectiveBooleanValue turns the required boolean argument into the flag that is passed to
       // getLexEntryKeys.
       boolean normalize = args[2].effectiveBooleanValue();
       
       ValueSequence result = new ValueSequence();
       try {
    	   // A null answer means no keys; the check below turns it into an empty result instead of
    	   // a NullPointerException.
    	   ArrayList<String> lexEntryKeys = LexHandler.getInstance().getLexEntryKeys(formName, language, normalize);
    	   if(lexEntryKeys != null) {
    		   for(int i = 0; i < lexEntryKeys.size(); i++) {
    			   // Each key becomes its own StringValue item in LexHandler's order, and no
    			   // de-duplication happens here.
    			   result.add(new StringValue(lexEntryKeys.get(i)));
    		   }
    	   }
       } catch (ApplicationException e) {
    	   throw new XPathException(e);
       }
       return result;
   }
}

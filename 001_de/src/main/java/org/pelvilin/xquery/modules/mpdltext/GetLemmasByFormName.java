/*
 * Looks up the lemmas of one form in the MorphologyCache singleton and writes them as a small
 * in-memory document. The two static helpers are shared: get-lemmas-by-lucene-query also uses
 * lemmasDocument. The lemma and lexicon functions use addElement to write text-only child
 * elements.
 */
package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Lemma;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.MorphologyCache;

import java.util.ArrayList;

import org.exist.dom.QName;
import org.exist.dom.memtree.DocumentImpl;
import org.exist.dom.memtree.MemTreeBuilder;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.Type;

/**
 * Implements mpdltext:get-lemmas-by-form-name. It delivers the lemmas of a form (normalized if
 * asked) as <lemmas><lemma><provider/><language/><lemma-name/></lemma>...</lemmas>, an empty
 * <lemmas/> if the form is unknown.
 */
public class GetLemmasByFormName extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("get-lemmas-by-form-name",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which delivers the lemmas of a given form name of a given language by the MPDL language technology. First parameter is the language, second parameter is the form name, " +
                   "third parameter tells whether the form is normalized before its lemmas are looked up.",
                   new SequenceType[] { 
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                		   new SequenceType(Type.BOOLEAN, Cardinality.EXACTLY_ONE)},
                   new SequenceType(Type.NODE, Cardinality.ZERO_OR_ONE)
           );

   public GetLemmasByFormName(XQueryContext context)
   {
	   super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
   throws XPathException {
	   
       Sequence langSeq = args[0];
       Sequence formNameSeq = args[1];
       
       // If the language or the form name is empty, the result is the empty sequence. The boolean
       // is required exactly once by the signature.
       if(langSeq.isEmpty() || formNameSeq.isEmpty()) {
    		   return Sequence.EMPTY_SEQUENCE;
       }
       
       String language = langSeq.getStringValue();
       String formName = formNameSeq.getStringValue();
       // Read by XQuery effective-boolean-value rules and passed to the cache as its third
       // argument.
       boolean normalize = args[2].effectiveBooleanValue();
       
       try
       {
    	   MorphologyCache morphologyCache = MorphologyCache.getInstance();
    	   ArrayList<Lemma> lemmas = morphologyCache.getLemmasByFormName(language, formName, normalize);
    	   // The builder comes from the query context; lemmasDocument writes into it and returns
    	   // its document.
    	   return lemmasDocument(context.getDocumentBuilder(), lemmas);
       }
       catch (ApplicationException e)
       {
           throw new XPathException(e);
       }
   }

   /**
    * <lemmas> with one <lemma> each, the elements of Lemma.getXmlString().
    */
   static DocumentImpl lemmasDocument(MemTreeBuilder builder, ArrayList<Lemma> lemmas)
   {
	   // The root is always written, so an empty list gives <lemmas/> instead of the empty
	   // sequence.
	   builder.startElement("", "lemmas", "lemmas", null);
	   // Lemmas keep the order of the list. For example, two lemmas give two <lemma> children in
	   // that order, each with up to three children.
	   for(int i = 0; i < lemmas.size(); i++)
	   {
		   Lemma lemma = lemmas.get(i);
		   builder.startElement("", "lemma", "lemma", null);
		   addElement(builder, "provider", lemma.getProvider());
		   addElement(builder, "language", lemma.getLanguage());
		   addElement(builder, "lemma-name", lemma.getLemmaName());
		   builder.endElement();
	   }
	   // Closes <lemmas>, so every startElement above is matched before getDocument runs.
	   builder.endElement();
	   return builder.getDocument();
   }

   /**
    * An element with the value as its text; nothing for a null value.
    */
   static void addElement(MemTreeBuilder builder, String name, String value)
   {
	   // The check is only for null, so an empty string still produces the element, with empty
	   // text.
	   if(value != null)
	   {
		   builder.startElement("", name, name, null);
		   builder.characters(value);
		   builder.endElement();
	   }
   }
}

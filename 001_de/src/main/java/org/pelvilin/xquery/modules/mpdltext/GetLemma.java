/*
 * Looks up one lemma in the MorphologyCache singleton and, if it is found, builds an in-memory XML
 * document from it and its forms with the query context's MemTreeBuilder. Child elements are
 * written through GetLemmasByFormName.addElement, so any property that is null is left out rather
 * than written empty. The builder calls must nest: each startElement is matched by one endElement
 * before getDocument is called.
 */
package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Form;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Lemma;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.MorphologyCache;

import java.util.ArrayList;
import java.util.Collections;

import org.exist.dom.QName;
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
 * Implements mpdltext:get-lemma. It delivers a lemma (by its exact name) with its forms, sorted by
 * form name, as <lemma><provider/><language/><lemma-name/><forms><form>...</form></forms></lemma>
 * (the elements of Lemma.getXmlString() and Form.getXmlString()); the empty sequence if the lemma
 * is unknown.
 */
public class GetLemma extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("get-lemma",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which delivers the lemma with its forms of a given lemma name of a given language by the MPDL language technology. First parameter is the language, second parameter is the lemma name.",
                   new SequenceType[] { 
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)},
                   new SequenceType(Type.NODE, Cardinality.ZERO_OR_ONE)
           );

   public GetLemma(XQueryContext context)
   {
	   super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
   throws XPathException {
	   
       Sequence langSeq = args[0];
       Sequence lemmaNameSeq = args[1];
       
       // If either argument is empty, the function returns the empty sequence before the cache is
       // touched.
       if(langSeq.isEmpty() || lemmaNameSeq.isEmpty()) {
    		   return Sequence.EMPTY_SEQUENCE;
       }
       
       String language = langSeq.getStringValue();
       String lemmaName = lemmaNameSeq.getStringValue();
       
       try
       {
    	   MorphologyCache morphologyCache = MorphologyCache.getInstance();
    	   // The third argument is fixed to false here, while the get-lemmas functions pass the
    	   // caller's normalize flag.
    	   Lemma lemma = morphologyCache.getLemma(language, lemmaName, false);
    	   if(lemma == null)
    	   {
    		   // An unknown lemma gives the empty sequence, not an empty <lemma/> element.
    		   return Sequence.EMPTY_SEQUENCE;
    	   }
    	   ArrayList<Form> forms = lemma.getFormsList();
    	   // Sorts the list returned by getFormsList in place, using Form's natural ordering, and
    	   // the forms are written in that order.
    	   Collections.sort(forms);
    	   MemTreeBuilder builder = context.getDocumentBuilder();
    	   builder.startElement("", "lemma", "lemma", null);
    	   GetLemmasByFormName.addElement(builder, "provider", lemma.getProvider());
    	   GetLemmasByFormName.addElement(builder, "language", lemma.getLanguage());
    	   GetLemmasByFormName.addElement(builder, "lemma-name", lemma.getLemmaName());
    	   builder.startElement("", "forms", "forms", null);
    	   // Writes one <form> per form. A form with only provider and form-name set yields just
    	   // those two children.
    	   for(int i = 0; i < forms.size(); i++)
    	   {
    		   Form form = forms.get(i);
    		   builder.startElement("", "form", "form", null);
    		   GetLemmasByFormName.addElement(builder, "provider", form.getProvider());
    		   GetLemmasByFormName.addElement(builder, "language", form.getLanguage());
    		   GetLemmasByFormName.addElement(builder, "form-name", form.getFormName());
    		   GetLemmasByFormName.addElement(builder, "lemma-name", form.getLemmaName());
    		   GetLemmasByFormName.addElement(builder, "pos", form.getPos());
    		   GetLemmasByFormName.addElement(builder, "tense", form.getTense());
    		   GetLemmasByFormName.addElement(builder, "voice", form.getVoice());
    		   GetLemmasByFormName.addElement(builder, "casus", form.getCasus());
    		   GetLemmasByFormName.addElement(builder, "number", form.getNumber());
    		   GetLemmasByFormName.addElement(builder, "mood", form.getMood());
    		   GetLemmasByFormName.addElement(builder, "person", form.getPerson());
    		   GetLemmasByFormName.addElement(builder, "gender", form.getGender());
    		   GetLemmasByFormName.addElement(builder, "definite", form.getDefinite());
    		   builder.endElement();
    	   }
    	   // These two calls close <forms> and then <lemma>; dropping either one leaves the
    	   // builder unbalanced before getDocument.
    	   builder.endElement();
    	   builder.endElement();
    	   // Returns the document node, not the <lemma> element itself.
    	   return builder.getDocument();
       }
       catch (ApplicationException e)
       {
           // MorphologyCache failures surface as XPathException.
           throw new XPathException(e);
       }
   }
}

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
import org.exist.xquery.value.Type;

/**
 * Implements mpdltext:get-lemmas-by-lucene-query. It delivers the lemmas of the words of a Lucene
 * query, each lemma once, as <lemmas><lemma>...</lemma></lemmas> (see GetLemmasByFormName).
 */
public class GetLemmasByLuceneQuery extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("get-lemmas-by-lucene-query",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which delivers the lemmas of the words of a given Lucene query string of a given language by the MPDL language technology. First parameter is the language, second parameter is the Lucene query string.",
                   new SequenceType[] { 
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)},
                   new SequenceType(Type.NODE, Cardinality.ZERO_OR_ONE)
           );

   public GetLemmasByLuceneQuery(XQueryContext context)
   {
	   super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
   throws XPathException {
	   
       Sequence langSeq = args[0];
       Sequence luceneQueryStringSeq = args[1];
       
       if(langSeq.isEmpty() || luceneQueryStringSeq.isEmpty()) {
    		   return Sequence.EMPTY_SEQUENCE;
       }
       
       String language = langSeq.getStringValue();
       String luceneQueryString = luceneQueryStringSeq.getStringValue();
       
       try
       {
    	   MorphologyCache morphologyCache = MorphologyCache.getInstance();
    	   ArrayList<Lemma> lemmas = morphologyCache.getLemmasByLuceneQuery(language, luceneQueryString, true);
    	   return GetLemmasByFormName.lemmasDocument(context.getDocumentBuilder(), lemmas);
       }
       catch (ApplicationException e)
       {
           throw new XPathException(e);
       }
   }
}

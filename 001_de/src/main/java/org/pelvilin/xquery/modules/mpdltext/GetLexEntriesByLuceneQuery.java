/*
 * Turns a Lucene query into lexicon entries. The operators AND, OR and NOT are blanked out of the
 * query, the rest is tokenized with MpdlTokenizerAnalyzer for the given language, and the
 * LexHandler entry keys of each token are gathered in first-seen order without repeats.
 * GetLexEntriesByFormName.getLexEntries then builds the result from those keys. An empty language
 * or query argument returns the empty sequence at once, and any ApplicationException is rethrown
 * as an XPathException.
 */
package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlNormalizer;
import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlTokenizerAnalyzer;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.db.LexHandler;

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
import org.exist.xquery.value.Type;

/**
 * Implements mpdltext:get-lex-entries-by-lucene-query: as mpdltext:get-lex-entries-by-form-name,
 * for every word of a Lucene query (the operators AND, OR, NOT are no words), each key once.
 */
public class GetLexEntriesByLuceneQuery extends BasicFunction
{

   /**
    * Both string arguments are ZERO_OR_MORE, so an empty sequence can reach eval, which then
    * returns no result; the boolean must be given exactly once.
    */
   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("get-lex-entries-by-lucene-query",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which delivers the lexicon entries of the words (and of their lemmas) of a given Lucene query string of a given language. First parameter is the language, second parameter is the query, " +
                   "third parameter tells whether the words are normalized before their lemmas are looked up. Result is an element <lexicons> or the empty sequence if no entry is found.",
                   new SequenceType[] { 
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                		   new SequenceType(Type.BOOLEAN, Cardinality.EXACTLY_ONE)},
                   new SequenceType(Type.ELEMENT, Cardinality.ZERO_OR_ONE)
           );

   public GetLexEntriesByLuceneQuery(XQueryContext context)
   {
	   super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
   throws XPathException {
	   
       Sequence langSeq = args[0];
       Sequence luceneQueryStringSeq = args[1];
       // Returning here means LexHandler is never touched for an empty argument.
       if(langSeq.isEmpty() || luceneQueryStringSeq.isEmpty()) {
    	   return Sequence.EMPTY_SEQUENCE;
       }
       String language = langSeq.getStringValue();
       String luceneQueryString = luceneQueryStringSeq.getStringValue();
       boolean normalize = args[2].effectiveBooleanValue();
       
       try {
    	   LexHandler lexHandler = LexHandler.getInstance();
    	   ArrayList<String> lexEntryKeys = new ArrayList<String>();
    	   // The \b boundaries remove only whole words, and the match is case-sensitive: "ORATIO"
    	   // and a lowercase "and" stay and are looked up. For example, "rosa AND NOT amor" leaves
    	   // only rosa and amor with blanks between them. Other Lucene syntax is left to the
    	   // tokenizer.
    	   String queryWords = luceneQueryString.replaceAll("\\b(AND|OR|NOT)\\b", " ");
    	   // No MpdlNormalizer is given to the tokenizer; normalization is asked for per term
    	   // through the normalize flag passed to getLexEntryKeys.
    	   ArrayList<Token> tokens = new MpdlTokenizerAnalyzer((MpdlNormalizer) null, language).getToken(queryWords);
    	   for(int i = 0; i < tokens.size(); i++) {
    		   Token token = tokens.get(i);
    		   // Only the first termLength characters of the buffer are the term, because the
    		   // token's buffer can be longer than its text.
    		   String term = new String(token.termBuffer(), 0, token.termLength());
    		   ArrayList<String> termKeys = lexHandler.getLexEntryKeys(term, language, normalize);
    		   // A null key list is skipped by the loop condition, so a term with no keys adds
    		   // nothing.
    		   for(int j = 0; termKeys != null && j < termKeys.size(); j++) {
    			   // The contains check keeps the first-seen order and drops repeats, so two
    			   // inflected forms that share a lemma add that lemma's key once. The check is a
    			   // linear scan, so its cost grows with the square of the number of keys.
    			   if(! lexEntryKeys.contains(termKeys.get(j))) {
    				   lexEntryKeys.add(termKeys.get(j));
    			   }
    		   }
    	   }
    	   // The key list is passed on even when it is empty; what is returned for it is decided
    	   // inside getLexEntries.
    	   return GetLexEntriesByFormName.getLexEntries(context, language, lexEntryKeys);
       } catch (ApplicationException e) {
    	   throw new XPathException(e);
       }
   }
}

/*
 * Provides the XQuery function lucene-parse-query, which checks the syntax of a Lucene query
 * string and returns the parser's error message. The query is parsed with Lucene's QueryParser
 * over an MpdlMorphAnalyzer, and the built query is discarded because only the outcome of the
 * parse is used. The result is one string, empty when parsing succeeds or when there is nothing to
 * parse.
 */
package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlMorphAnalyzer;

import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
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

public class LuceneQueryParser extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("lucene-parse-query",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which parses the given lucene query and returns an error message",
                   new SequenceType[] {
            		   				new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)},            
                   new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)
           );

   public LuceneQueryParser(XQueryContext context)
   {
      super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
           throws XPathException {

       String retMessage = "";
       ValueSequence result = new ValueSequence();

       Sequence luceneQueryStringSeq = args[0];
       
       // An empty sequence gives "" rather than the empty sequence, matching the EXACTLY_ONE
       // return type.
       if(luceneQueryStringSeq.isEmpty()) { 
    	   result.add(new StringValue(""));
    	   	return result; 
    	   }
       
       String luceneQueryString = luceneQueryStringSeq.getStringValue();

       if ((luceneQueryString != null) && (!luceneQueryString.equals("")))
          {
              try
              {
              	MpdlMorphAnalyzer analyzer = new MpdlMorphAnalyzer();
              	
                // The default field is "", so terms without a field prefix get an empty field
                // name.
                QueryParser parser = new QueryParser("", analyzer);
                    parser.parse(luceneQueryString);
                    
              }
              catch (ParseException e) 
              {  
            		// Only ParseException is caught, and its message becomes the result, so a
            		// nonempty string means the query did not parse; other exceptions propagate.
            		retMessage = e.getMessage();
              }
              
              result.add(new StringValue(retMessage));
          }
          else
          {
    	     result.add(new StringValue(""));
          }
       
       return result;
   }
}

/*
 * Walks the analyzer's tokens in order. For each one it copies the escaped text since the previous
 * token, then wraps the token's original span, also escaped, in a w element, and after the last
 * token it appends the escaped rest of the text, so no character of the input is dropped. Analyzer
 * failures are rethrown as XPathException.
 */
package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.MpdlDictionarizerAnalyzer;
import de.velnevio.mpiwg.berlin.mpdl.util.StringUtilEscapeChars;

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
import org.exist.xquery.value.StringValue;
import org.exist.xquery.value.Type;
import org.exist.xquery.value.ValueSequence;

/**
 * Implements mpdltext:dictionarize. It marks each word of a text for a dictionary look-up: the
 * word becomes <w form="...">word</w>, where form is the word as MpdlDictionarizerAnalyzer gives it
 * (normalized and lowercased). The result is the xml fragment of the whole text.
 */
public class Dictionarize extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("dictionarize",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which marks the words of the given text of the given language for a dictionary look up. First parameter is the language, second parameter is the text. " +
                   "Result is an xml fragment where each word is an element <w form=\"dictionary form\">word</w>.",
                   new SequenceType[] { 
            		   new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
            		   new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)},
                   new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)
           );

   public Dictionarize(XQueryContext context)
   {
       super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
           throws XPathException {
	   
       String language = args[0].getStringValue();
       String text = args[1].getStringValue();
       StringBuilder outputXmlFragment = new StringBuilder();
       
       try {
    	   MpdlDictionarizerAnalyzer dictionarizerAnalyzer = new MpdlDictionarizerAnalyzer(language);
    	   ArrayList<Token> tokens = dictionarizerAnalyzer.getToken(text);
    	   int pos = 0;  // end of the text already written
    	   for (int i = 0; i < tokens.size(); i++) {
    		   Token token = tokens.get(i);
    		   // The term is the analyzer's form of the word and can differ from the text; the
    		   // word itself is cut from the text through the offsets.
    		   String form = new String(token.termBuffer(), 0, token.termLength());
    		   // the offsets point at the word as it stands in the text
    		   outputXmlFragment.append(StringUtilEscapeChars.forXML(text.substring(pos, token.startOffset())));
    		   outputXmlFragment.append("<w form=\"" + StringUtilEscapeChars.forXML(form) + "\">");
    		   outputXmlFragment.append(StringUtilEscapeChars.forXML(text.substring(token.startOffset(), token.endOffset())));
    		   outputXmlFragment.append("</w>");
    		   // Offsets must rise and must not overlap: a token starting before pos makes
    		   // substring throw StringIndexOutOfBoundsException, which is not caught here. For
    		   // example, in "Rosa est." tokens at 0–4 and 5–8 give <w form="...">Rosa</w>, then
    		   // the space, then <w form="...">est</w>, and the "." is added after the loop.
    		   pos = token.endOffset();
    	   }
    	   outputXmlFragment.append(StringUtilEscapeChars.forXML(text.substring(pos)));
       } catch (ApplicationException e) {
    	   throw new XPathException(e);
       }

       ValueSequence result = new ValueSequence();
       // The markup is returned as one plain string, not as nodes, so a caller that wants elements
       // has to parse it; an empty text gives one empty string.
       result.add(new StringValue(outputXmlFragment.toString()));
       
       return result;
   }
}

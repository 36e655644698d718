/*
 * Provides the XQuery function normalizeChars, which rewrites the text of an XML fragment string
 * using character normalizations the caller names for a given language. eval splits the
 * comma-separated normalization names and builds a NormalizeCharsContentHandler with them and the
 * language. It then runs a Xerces SAX parse of the fragment into that handler and returns the
 * fragment string the handler has rebuilt. Application, I/O and SAX errors are all rethrown as
 * XPathException.
 */
package org.pelvilin.xquery.modules.mpdltext;

import org.apache.xerces.parsers.SAXParser;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.doc.NormalizeCharsContentHandler;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class NormalizeChars extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("normalizeChars",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which normalize characters of the given xml fragment string of the given language and normalize function." +
                   "Result is xml fragment where all content text is replaced by the normalized string. ",
                   new SequenceType[] { 
            		   			new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
            		   			new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
            		   			new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)},            
                   new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)
           );

   public NormalizeChars(XQueryContext context)
   {
       super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
           throws XPathException {
	   
       Sequence normalizeFunctionSeq = args[0];
       Sequence languageSeq = args[1];
       Sequence xmlFragmentSeq = args[2];
       String normalizeFunctions = "";
       String language = "";
       String xmlFragment = "";
       
       // An empty fragment or language yields the empty sequence, while the normalization list is
       // read without such a check.
       if(xmlFragmentSeq.isEmpty() || languageSeq.isEmpty()) {
    		   return Sequence.EMPTY_SEQUENCE;
       }
       
       normalizeFunctions = normalizeFunctionSeq.getStringValue();
       // Split on "," without trimming: "a,b" gives "a" and "b", but "a, b" gives "a" and " b"
       // with a leading space.
       String[] normalizeFunctionsArray = normalizeFunctions.split(",");
       language = languageSeq.getStringValue();
       xmlFragment = xmlFragmentSeq.getStringValue();
       String outputXmlFragment = null;
       
       try {
    	   NormalizeCharsContentHandler normCharsContentHandler = new NormalizeCharsContentHandler(normalizeFunctionsArray, language);
    	   // the Xerces parser that eXist brings
    	   XMLReader xmlParser = new SAXParser();
		    // external entities and DTDs are not resolved
		    xmlParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    xmlParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    xmlParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
		    xmlParser.setContentHandler(normCharsContentHandler);
		    // The fragment is parsed as a whole document, so it must be well-formed XML with a
		    // single root element; several top-level elements, or text outside the root, make the
		    // parse fail with SAXException.
		    Reader stringReaderXmlFragment = new StringReader(xmlFragment);
		    InputSource input = new InputSource(stringReaderXmlFragment);
		    xmlParser.parse(input);
		    
		    // The handler's result is read only after parse has returned without error.
		    outputXmlFragment = normCharsContentHandler.getXmlFragment();
		} catch (ApplicationException e) {
			throw new XPathException(e);
		} catch (IOException e) {
			throw new XPathException(e);
		} catch (SAXException e) {
			throw new XPathException(e);
		}

       ValueSequence result = new ValueSequence();
       result.add(new StringValue(outputXmlFragment));
       
       return result;
   }
}

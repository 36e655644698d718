/*
 * Provides the XQuery function insertExternalElements, which puts the content of external elements
 * into an XML fragment held as a string. eval serializes each element argument with the broker's
 * serializer, parses the text into an ExtElement and files it in a table under its getXpath()
 * value. insert then walks the fragment string and reads the value of each xmlNodeId attribute.
 * Where that value is a key in the table, it splices the element's content right after the end of
 * the tag carrying the attribute. The fragment itself is never parsed as XML; the work is plain
 * string search.
 */
package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.externalObjects.app.ExtElement;

import java.util.Hashtable;

import org.exist.dom.QName;
import org.exist.storage.serializers.Serializer;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.Item;
import org.exist.xquery.value.NodeValue;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceIterator;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.StringValue;
import org.exist.xquery.value.Type;
import org.exist.xquery.value.ValueSequence;
import org.xml.sax.SAXException;

public class InsertExternalElements extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
   					new QName("insertExternalElements",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
   					"A function which inserts in the xml fragment string (first parameter) the given external elements (second parameter)",
                  new SequenceType[] { 
        					new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
        					new SequenceType(Type.ELEMENT, Cardinality.ZERO_OR_MORE)},            
                  new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)
           );
   
   public InsertExternalElements(XQueryContext context)
   {
       super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
           throws XPathException {
       Sequence fragment = args[0];
       Sequence externalElements = args[1];

       String fragmentStr = fragment.getStringValue();
       String resultStr = "";

       try
       {
	   	  Serializer serializer = context.getBroker().getSerializer();
	   	  serializer.reset();
	   	  	   	  
	   	  // Keyed by getXpath(); a later element with the same key replaces an earlier one, so
	   	  // only the last one is inserted.
	   	  Hashtable<String,ExtElement> hashExternalElement = new Hashtable<String,ExtElement>();
	   	  
	   	  for(SequenceIterator iterExternalElements = externalElements.iterate(); iterExternalElements.hasNext(); )
	   	  {
	   		  Item elemItem = iterExternalElements.nextItem();
	   		  // The signature restricts the second parameter to elements, so each item is a node
	   		  // and the cast holds.
	   		  NodeValue elemNodeValue = (NodeValue) elemItem;
	             String elemStr = serializer.serialize(elemNodeValue);
	             ExtElement elem = ExtElement.parseXmlStr(elemStr);
	             
	             hashExternalElement.put(elem.getXpath(), elem);
	   	   }
	   	  
	       resultStr = insert(fragmentStr, hashExternalElement);
       }
       catch (SAXException e)
       {
          throw new XPathException(e);
       }
       catch(ApplicationException e) {
    	   throw new XPathException(e);
       }

       ValueSequence result = new ValueSequence();
       result.add(new StringValue(resultStr));

       return result;
   }

   	// walks the fragment from one xmlNodeId attribute to the next and inserts the content
   	// of the matching external element after the first ">" of each piece
   	private String insert(String fragmentStr, Hashtable<String,ExtElement> hashExternalElement)
   	{
   		String idAttribute = "xmlNodeId";
      		String resultFragmentStr = "";
       		// One-based position of the next piece: the piece starts at currentIndex - 1, and the
       		// search for the following attribute begins at currentIndex, one character past that
       		// start, so a piece's own xmlNodeId is not found again.
       		int currentIndex = 1;
       		
    		while(currentIndex != -1)
    		{
    			int idAttributeIndex = fragmentStr.indexOf(idAttribute, currentIndex);
    			// A piece ends at the next xmlNodeId attribute; the last one ends with the fragment.
    			int pieceEndIndex = (idAttributeIndex != -1) ? idAttributeIndex : fragmentStr.length();
    			if(currentIndex > 1)
    			{
    				// Every piece after the first begins with an xmlNodeId attribute: the id is the
    				// value of the first =" ... " of the piece.
    				int idFromIndex = fragmentStr.indexOf("=\"", currentIndex) + 2;
    				// The id runs from just after the first =" that follows the attribute name up
    				// to the next double quote, and it is compared with the table keys exactly.
    				int idToIndex = fragmentStr.indexOf("\"", idFromIndex);

    				String idStr = fragmentStr.substring(idFromIndex, idToIndex);
    				String beforeStr = fragmentStr.substring(currentIndex - 1, pieceEndIndex);

       			ExtElement insertElem = hashExternalElement.get(idStr);

       			if(insertElem != null)
       			{
       				// Insertion point is just past the first ">" of the piece, which closes the
       				// start tag carrying the attribute; if the piece holds no ">", indexOf gives
       				// -1 and the content goes at the piece's start. Example: for <p
       				// xmlNodeId="n1">t</p> with key n1 holding <x/>, the pieces are "<p " and
       				// xmlNodeId="n1">t</p>, and the result is <p xmlNodeId="n1"><x/>t</p>.
       				int insertIndex =  beforeStr.indexOf(">") + 1;
       				beforeStr = beforeStr.substring(0,insertIndex) + insertElem.getContent() + beforeStr.substring(insertIndex);
       			}
       			
	   			resultFragmentStr = resultFragmentStr + beforeStr;
       		}
    			else
    			{
	   				// The first piece, before any xmlNodeId, is appended unchanged.
	   				resultFragmentStr = resultFragmentStr + fragmentStr.substring(currentIndex-1, pieceEndIndex);
	   			}

    			// Setting currentIndex to -1 after the last attribute ends the loop once the final
    			// piece, which runs to the end of the fragment, has been appended.
    			if(idAttributeIndex != -1) { currentIndex = idAttributeIndex+1; }
    			else { currentIndex = idAttributeIndex; }
    		}
   		
   		return resultFragmentStr;
   	}

   	private String insertOld(String fragmentStr, Hashtable<String,ExtElement> hashExternalElement)
   	{
   		String separator = "xmlNodeId=";
   		String resultFragmentStr = "";
   		String[] xmlNodeSplit = fragmentStr.split(separator);
   		
   		for(int i = 0; i < xmlNodeSplit.length; i++)
   		{
   			String nodeSplit = xmlNodeSplit[i];
   			
   			resultFragmentStr = resultFragmentStr + nodeSplit + separator;
   		}
   		resultFragmentStr = resultFragmentStr.substring(0, resultFragmentStr.length() - separator.length());
   		
   		return resultFragmentStr;
   	}
   	
    /**
     * Counts text characters outside markup and stops at the charPos-th one, returning the index
     * just after it; an entity reference counts once, at its closing ';', and '>' is never
     * counted. For "<a>x&amp;y</a>" and charPos 2, the count reaches 2 at the ';' (index 8), so 9
     * is returned. If the count is never reached, the index after the last text character is
     * returned.
     */
    private int getIndex(String xmlString, int charPos)
    {
        int size = xmlString.length();
        int counter = 0;
        int charCounter = 0;
        int counterLastChar = -1;
        boolean isEntity = false;
        boolean isElement = false;
               
        for(; counter < size; counter++)
        {
      	  char c = xmlString.charAt(counter);
      	  
      	  switch (c)
      	  {
      	    case '&': isEntity = true; break; 
      	    case ';': isEntity = false; break;
      	    case '<': isElement = true; break;
      	    case '>': isElement = false; break;
      	    default: break;
      	  }
      	  
      	  if(!isEntity && !isElement && c != '>')
      	  {
      		  charCounter++;
      		  counterLastChar = counter;
      	  }

      	  if(charCounter == charPos) {break;}
        }
        
        if(counter == size){ return counterLastChar + 1; }
        else
        {
     	   return counter+1;
        }
    }
}

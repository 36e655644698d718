package org.pelvilin.xquery.modules.mpdltext;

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
 * Implements mpdltext:insertAtCharPos. It inserts a markup string into an XML string at a position
 * counted in text characters, where tags are not counted and each entity reference counts once.
 */
public class InsertAtCharPos extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
   					new QName("insertAtCharPos",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
   					"A function which inserts in the xml element node string (first parameter) the given xml element node string (second parameter) at the given char position (third parameter).",
                  new SequenceType[] { 
        					new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
        					new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
        					new SequenceType(Type.INT, Cardinality.EXACTLY_ONE)
                  },
                  new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)
           );
   
   public InsertAtCharPos(XQueryContext context)
   {
       super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
           throws XPathException {
       Sequence elementInputSeq = args[0];
       Sequence insertElementSeq = args[1];
       Sequence charPosSeq = args[2];

       String elementInputStr = elementInputSeq.getStringValue();
       String insertElementStr = insertElementSeq.getStringValue();
       String charPosStr = charPosSeq.getStringValue();
       // The position comes from the string value of the argument. A non-numeric value throws
       // NumberFormatException.
       Integer charPos = new Integer(charPosStr);
       
       // For "<a>xy</a>", position 0 gives index 3 (before "x") and position 1 gives index 4
       // (between "x" and "y").
       int strCharIndex = getIndex(elementInputStr,charPos);

       String resultStr = elementInputStr.substring(0, strCharIndex)
       + insertElementStr
       + elementInputStr.substring(strCharIndex);
       
       ValueSequence result = new ValueSequence();
       result.add(new StringValue(resultStr));

       return result;
   }

   // maps a position in the text content to an index in the xml string, skipping markup and entities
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
     	  
     	  // Position 0 is the index of the first text character: the '&' of an entity reference.
     	  if(charPos == 0 && !isElement && c != '>') {return counter;}

     	  // The closing '>' is excluded explicitly because isElement is already false when it is
     	  // tested. The ';' of an entity is counted, which is what makes each entity reference
     	  // count as one character.
     	  if(!isEntity && !isElement && c != '>')
     	  {
     		  charCounter++;
     		  counterLastChar = counter;
     	  }

     	  if(charPos > 0 && charCounter == charPos) {break;}
       }
       
       // The loop ran to the end without reaching charPos, so insertion falls after the last text
       // character (at the start of a string without text).
       if(counter == size){ return counterLastChar + 1; }
       else
       {
    	   return counter+1;
       }
   }
}

/*
 * Bridges an XQuery call to the external-objects store. The element argument is serialized to an
 * XML string and turned into an ExtObject, or its ExtElement subtype. The operation name then
 * picks the matching handler method, and the ExtElement check picks the element-specific variant
 * of that call. Results are rebuilt as in-memory elements by toElement, which parses each object's
 * XML string back into a document.
 */
package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.externalObjects.app.ExtElement;
import de.velnevio.mpiwg.berlin.mpdl.externalObjects.app.ExtObject;
import de.velnevio.mpiwg.berlin.mpdl.externalObjects.app.ExternalObjectsHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.exist.dom.QName;
import org.exist.dom.memtree.DocumentImpl;
import org.exist.dom.memtree.ElementImpl;
import org.exist.storage.serializers.Serializer;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.modules.ModuleUtils;
import org.exist.xquery.value.NodeValue;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.Type;
import org.exist.xquery.value.ValueSequence;
import org.xml.sax.SAXException;

/**
 * Implements mpdltext:externalObject. It serializes the object element, parses it into the
 * element or query its type attribute names and creates, updates, deletes or reads it through
 * ExternalObjectsHandler. Create and update return the object with its new modification date,
 * read returns the stored objects, delete returns nothing.
 */
public class ExternalObject extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
   					new QName("externalObject",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
   					"A function which creates, updates, deletes or reads (first parameter: \"create\", \"update\", \"delete\" or \"read\") the given external object element (second parameter) and returns the objects created, updated or read",
                  new SequenceType[] { 
        					new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
        					new SequenceType(Type.ELEMENT, Cardinality.EXACTLY_ONE)},            
                  new SequenceType(Type.ELEMENT, Cardinality.ZERO_OR_MORE)
           );
   
   public ExternalObject(XQueryContext context)
   {
       super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
           throws XPathException {
       String operation = args[0].getStringValue();
       ValueSequence result = new ValueSequence();

       try
       {
	   	  Serializer serializer = context.getBroker().getSerializer();
	   	  // The serializer comes from the broker and is reset before use, so settings left from an
	   	  // earlier serialization don't shape this string.
	   	  serializer.reset();
	   	  // The signature requires exactly one element, so the first item is always present and
	   	  // the cast to NodeValue holds.
	   	  String objectStr = serializer.serialize((NodeValue) args[1].itemAt(0));
	   	  ExtObject object = new ExtObject().getInstance(objectStr);
	   	  ExternalObjectsHandler handler = ExternalObjectsHandler.getInstance();

	   	  // Stays empty unless the operation is read, so the loop at the end adds nothing for
	   	  // create, update or delete.
	   	  ArrayList<? extends ExtObject> objects = new ArrayList<ExtObject>();
	   	  if (operation.equals("read")) {
	   		  if (object instanceof ExtElement) objects = handler.readExternalElements((ExtElement) object);
	   		  else objects = handler.readExternalObjects(object);
	   	  } else if (operation.equals("create")) {
	   		  if (object instanceof ExtElement) handler.createExternalElement((ExtElement) object);
	   		  else handler.createExternalObject(object);
	   		  // The object is converted after the handler call, so the result reflects whatever
	   		  // the handler set on it.
	   		  result.add(toElement(object));
	   	  } else if (operation.equals("update")) {
	   		  if (object instanceof ExtElement) handler.updateExternalElement((ExtElement) object);
	   		  else handler.updateExternalObject(object);
	   		  result.add(toElement(object));
	   	  } else if (operation.equals("delete")) {
	   		  if (object instanceof ExtElement) handler.deleteExternalElement((ExtElement) object);
	   		  else handler.deleteExternalObject(object);
	   	  } else {
	   		  // Operation names are compared case-sensitively, so "Read" lands here. This
	   		  // XPathException is not caught by the handlers below and reaches the caller as
	   		  // thrown.
	   		  throw new XPathException("External object: unknown operation: " + operation);
	   	  }
	   	  for (ExtObject o : objects)
	   		  result.add(toElement(o));
       }
       catch (SAXException e)
       {
          // SAX and IO failures come from serializing the argument or from parsing object XML in
          // toElement. All three exception kinds are rethrown as XPathException.
          throw new XPathException(e);
       }
       catch (IOException e)
       {
          throw new XPathException(e);
       }
       catch(ApplicationException e) {
    	   throw new XPathException(e);
       }

       return result;
   }

   private ElementImpl toElement(ExtObject object) throws SAXException, IOException {
	   // Each call parses into a fresh in-memory document, so every returned element has its own
	   // document root.
	   DocumentImpl doc = (DocumentImpl) ModuleUtils.stringToXML(context, object.getXmlString());
	   return (ElementImpl) doc.getDocumentElement();
   }
}

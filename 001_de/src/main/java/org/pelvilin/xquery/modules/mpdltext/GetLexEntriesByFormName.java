/*
 * Turns a form name into lexicon keys with LexHandler. getLexEntries then reads every key from
 * every lexicon of the language and builds a <lexicons> element from the hits. The building runs
 * inside a pushed document context that is always popped, and lexicons without any hit are left
 * out. If no lexicon had a hit, the function returns the empty sequence instead of an empty root.
 */
package org.pelvilin.xquery.modules.mpdltext;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.app.Lexica;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.app.Lexicon;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.app.LexiconEntry;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.db.LexHandler;

import java.util.ArrayList;

import org.exist.dom.QName;
import org.exist.dom.memtree.MemTreeBuilder;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.NodeValue;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.Type;

/**
 * Implements mpdltext:get-lex-entries-by-form-name: the entries of the lexica of the language under
 * each key of LexHandler.getLexEntryKeys, as
 * &lt;lexicons&gt;&lt;lexicon&gt;&lt;name/&gt;&lt;description/&gt;&lt;entries&gt;&lt;entry&gt;&lt;form/&gt;&lt;content/&gt;&lt;/entry&gt;...
 */
public class GetLexEntriesByFormName extends BasicFunction
{

   public final static FunctionSignature signature =
           new FunctionSignature(
                   new QName("get-lex-entries-by-form-name",MPDLTextModule.NAMESPACE_URI,MPDLTextModule.PREFIX),
                   "A function which delivers the lexicon entries of a given form name (and of its lemmas) of a given language. First parameter is the language, second parameter is the form name, " +
                   "third parameter tells whether the form is normalized before its lemmas are looked up. Result is an element <lexicons> or the empty sequence if no entry is found.",
                   new SequenceType[] { 
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                		   new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                		   new SequenceType(Type.BOOLEAN, Cardinality.EXACTLY_ONE)},
                   new SequenceType(Type.ELEMENT, Cardinality.ZERO_OR_ONE)
           );

   public GetLexEntriesByFormName(XQueryContext context)
   {
	   super(context, signature);
   }

   public Sequence eval(Sequence[] args, Sequence contextSequence)
   throws XPathException {
	   
       Sequence langSeq = args[0];
       Sequence formNameSeq = args[1];
       // If either argument is empty, the result is the empty sequence and LexHandler is not
       // consulted.
       if(langSeq.isEmpty() || formNameSeq.isEmpty()) {
    	   return Sequence.EMPTY_SEQUENCE;
       }
       String language = langSeq.getStringValue();
       String formName = formNameSeq.getStringValue();
       boolean normalize = args[2].effectiveBooleanValue();
       
       try {
    	   // The arguments go in the order form name, language, normalize flag, while the lexicon
    	   // lookup below takes only the language.
    	   ArrayList<String> lexEntryKeys = LexHandler.getInstance().getLexEntryKeys(formName, language, normalize);
    	   return getLexEntries(context, language, lexEntryKeys);
       } catch (ApplicationException e) {
    	   throw new XPathException(e);
       }
   }

   /**
    * The entries of each lexicon of the language under the given keys; the empty sequence if there
    * is none.
    */
   static Sequence getLexEntries(XQueryContext context, String language, ArrayList<String> lexEntryKeys) throws ApplicationException {
	   ArrayList<Lexicon> lexicons = Lexica.getInstance().getLexicons(language);
	   // A null key list or a null lexicon list gives the empty sequence before any building
	   // starts, so the context push below is skipped.
	   if(lexEntryKeys == null || lexicons == null) {
		   return Sequence.EMPTY_SEQUENCE;
	   }
	   LexHandler lexHandler = LexHandler.getInstance();
	   boolean found = false;
	   // Pushing gives this build its own document; the finally block pops it on every path,
	   // including early return and exceptions.
	   context.pushDocumentContext();
	   try {
		   MemTreeBuilder builder = context.getDocumentBuilder();
		   builder.startElement("", "lexicons", "lexicons", null);
		   for(int i = 0; i < lexicons.size(); i++) {
			   Lexicon lexicon = lexicons.get(i);
			   // The <lexicon> wrapper is opened lazily on the first hit, so a lexicon with no
			   // entry under any key writes nothing.
			   boolean lexiconStarted = false;
			   for(int j = 0; j < lexEntryKeys.size(); j++) {
				   LexiconEntry lexEntry = lexHandler.readEntry(lexicon.getName(), lexEntryKeys.get(j));
				   if(lexEntry == null) {
					   continue;
				   }
				   if(! lexiconStarted) {
					   builder.startElement("", "lexicon", "lexicon", null);
					   GetLemmasByFormName.addElement(builder, "name", lexicon.getName());
					   GetLemmasByFormName.addElement(builder, "description", lexicon.getDescription());
					   builder.startElement("", "entries", "entries", null);
					   lexiconStarted = true;
					   // Set once any lexicon is opened; at the end it decides whether the built
					   // element is returned.
					   found = true;
				   }
				   builder.startElement("", "entry", "entry", null);
				   // The <form> holds the lookup key, not the caller's form name.
				   GetLemmasByFormName.addElement(builder, "form", lexEntryKeys.get(j));
				   GetLemmasByFormName.addElement(builder, "content", lexEntry.getContent());
				   builder.endElement();
			   }
			   if(lexiconStarted) {
				   // These close <entries> and then <lexicon>, matching the two elements opened on
				   // the first hit.
				   builder.endElement();
				   builder.endElement();
			   }
		   }
		   builder.endElement();
		   builder.endDocument();
		   // Example: two lexicons and three keys with no hit anywhere build <lexicons/>, which is
		   // discarded here. A single hit in the second lexicon gives one <lexicon> with one
		   // <entry>.
		   if(! found) {
			   return Sequence.EMPTY_SEQUENCE;
		   }
		   // Returns the <lexicons> element rather than the document node, matching the ELEMENT
		   // return type.
		   return (NodeValue) builder.getDocument().getDocumentElement();
	   } finally {
		   context.popDocumentContext();
	   }
   }
}

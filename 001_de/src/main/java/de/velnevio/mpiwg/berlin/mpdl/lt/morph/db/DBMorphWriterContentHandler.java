/*
 * Turns the SAX events of one forms XML document into Form and Lemma pairs and stores each pair
 * through a shared DBMorphHandler. startElement records the name of the current element and begins
 * a fresh pair at each form start tag. characters routes non-blank text of the known child
 * elements into that pair, and endElement of form writes the pair in both directions and then
 * resets it. Text outside a form element, or after a child's end tag, is ignored because form or
 * currentElement is null then.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.morph.db;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Form;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Lemma;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * This class reads and handles the SAX parser's events.
 */
public class DBMorphWriterContentHandler implements ContentHandler
{
	/**
	 * Passed in by the writer; the forms of every parsed file go to this same handler.
	 */
	private DBMorphHandler dbMorphHandler;
	
	/**
	 * Set at every start tag and cleared at every end tag, so whitespace between elements has no
	 * element to attach to.
	 */
	private Element currentElement;
	
	private Form form;

	private Lemma lemma;
	
	/**
	 * Created at startDocument and dropped at endDocument. A later form with the same form name
	 * replaces the earlier entry.
	 */
	private Hashtable<String, Form> forms;
	
	public DBMorphWriterContentHandler(DBMorphHandler dbMorphHandler)
	{
		this.dbMorphHandler = dbMorphHandler;
	}

	public void startDocument() throws SAXException
	{
		this.forms = new Hashtable<String, Form>(); 
	}	
	
	public void endDocument() throws SAXException
	{
		this.forms = null;
	}	

	/**
	 * SAX may deliver one element's text in several calls, and each chunk then becomes a separate
	 * add call on the form or lemma.
	 */
	public void characters(char[] c, int start, int length) throws SAXException
	{
		if (currentElement != null)
		{
			String elemName = currentElement.name;
			
			if (form != null) // write only within a valid form element
			{
				// extract the character data
				char[] cCopy = new char[length];
				System.arraycopy(c, start, cCopy, 0, length);
				String charactersStr = String.valueOf(cCopy);
				
				// Text that is only whitespace, such as indentation inside a form, is skipped.
				if ((charactersStr != null) && (!charactersStr.trim().equals("")))
				{				
					// Provider, language and lemma-name go to both the form and the lemma. The
					// grammatical fields go only to the form.
					if (elemName.equals("provider"))
					{
						form.addProvider(charactersStr);
						lemma.addProvider(charactersStr);
					}
					else if (elemName.equals("language"))
					{
						form.addLanguage(charactersStr);
						lemma.addLanguage(charactersStr);
					}
					else if (elemName.equals("form-name"))
					{
						form.addFormName(charactersStr);
					}
					else if (elemName.equals("lemma-name"))
					{
						form.addLemmaName(charactersStr);
						lemma.addLemmaName(charactersStr);
					}
					else if (elemName.equals("pos"))
					{
						form.addPos(charactersStr);
					}
					else if (elemName.equals("tense"))
					{
						form.addTense(charactersStr);
					}
					else if (elemName.equals("voice"))
					{
						form.addVoice(charactersStr);
					}
					else if (elemName.equals("casus"))
					{
						form.addCasus(charactersStr);
					}
					else if (elemName.equals("number"))
					{
						form.addNumber(charactersStr);
					}
					else if (elemName.equals("mood"))
					{
						form.addMood(charactersStr);
					}
					else if (elemName.equals("person"))
					{
						form.addPerson(charactersStr);
					}
					else if (elemName.equals("gender"))
					{
						form.addGender(charactersStr);
					}
					else if (elemName.equals("definite"))
					{
						form.addDefinite(charactersStr);
					}
				}
			}	
		}
	}
	
	public void ignorableWhitespace(char[] c, int start, int length) throws SAXException {}	
	
	public void processingInstruction(String target, String data) throws SAXException {}
	
	public void setDocumentLocator(Locator locator) {}
	
	public void endPrefixMapping(String prefix) throws SAXException {}	
	
	public void skippedEntity(String name) throws SAXException {}

	public void startElement(String uri, String localName, String name, Attributes attrs) throws SAXException
	{
		// Keeps the qualified name, which characters compares against. The form checks below use
		// localName instead.
		currentElement = new Element(name, "");

		if (localName.equals("form"))
		{
			form = new Form();
			lemma = new Lemma();
		}
	}

	public void endElement(String uri, String localName, String name) throws SAXException
	{
		currentElement = null;
		
		if (localName.equals("form"))
		{
			// save the imported form in the memory
			String keyStr = form.getFormName();
			// The in-memory table is keyed by form name, for example "abroges".
			forms.put(keyStr, form);
			
			// Written at the end tag, so every child value of the form has already been added.
			this.write(form, lemma);
			
			// Clearing both makes characters ignore text until the next form start tag.
			form = null;
			lemma = null;
		}
	}
	
	public void startPrefixMapping(String prefix, String uri) throws SAXException {}
	
	/**
	 * Only name is read in this handler; value is stored but not used here.
	 */
	private class Element
	{
		String name;
		String value;
		
		Element(String name)
		{
			this.name = name;
		}
		
		Element(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}
	
	/**
	 * Writes the form-to-lemma entry and then the lemma-to-form entry. An ApplicationException is
	 * wrapped in a SAXException so it can leave a ContentHandler method, and the writer's write
	 * method wraps it again.
	 */
	private void write(Form form, Lemma lemma) throws SAXException
	{
		try
		{
			dbMorphHandler.writeFormLemma(form, lemma);
			dbMorphHandler.writeLemmaForm(lemma, form);
		}
		catch (ApplicationException e)
		{
			throw new SAXException(e);
		}	
	}	
}

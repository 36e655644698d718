/*
 * Turns a SAX stream of morphological analyses into an XML file that lists each distinct
 * form/lemma pair once, and keeps all kept pairs in memory. startElement records the current
 * element and starts a new Form at each "analysis" tag. characters puts non-blank text of the
 * listed field elements into that Form. endElement at "analysis" converts Greek or Arabic names to
 * Unicode, normalizes the Form, and writes it only if its form/lemma pair is new. startDocument
 * must run before any element event, because it opens the output stream and creates the table;
 * endDocument closes the root element and the stream.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.morph.converter;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.lt.general.Transcoder;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Form;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX handler that collects the morphological analyses of a document
 * and writes each new form/lemma pair as XML to the output file.
 */

public class PerseusContentHandler implements ContentHandler {

  /**
   * Names of the elements whose text goes into the Form. isXmlFormField lower-cases the element
   * name before comparing, so "Lemma" also matches.
   */
  private static String[] XML_FORM_FIELD_NAMES = {"form", "lemma", "pos", "tense", "voice",
      "case", "number", "mood", "person", "gender", "definite"};

  /**
   * Records the name of the element that was opened last, so characters knows which Form field its
   * text belongs to.
   */
  private class Element {
    String name;
    String value;

    Element(String name) {
      this.name = name;
    }

    Element(String name, String value) {
      this.name = name;
      this.value = value;
    }
  }

  /**
   * Maps form name to lemma name to the first Form seen with that pair. endElement uses this
   * nesting to find duplicates, and getForms exposes it after parsing.
   */
  private Hashtable<String, Hashtable<String, Form>> forms;
  private File outputFile;
  private String provider;
  private String language;
  private OutputStream out;

  /**
   * Set to null at every end tag, so text between a closing tag and the next opening tag is
   * ignored even while an outer element is still open.
   */
  private Element currentElement;
  
  /**
   * Non-null only between the start and end tags of an "analysis" element.
   */
  private Form form;
  

  /**
   * Only stores the settings. The file is not opened until startDocument runs.
   */
  public PerseusContentHandler(String provider, String language, String outputFileName) throws ApplicationException {
    this.outputFile = new File(outputFileName);
    this.provider = provider;
    this.language = language;
  }

  public Hashtable<String, Hashtable<String, Form>> getForms() {
    return forms;
  }

  @Override
  public void startDocument() throws SAXException {
    try {
      // FileOutputStream truncates an existing file. The forms table is also rebuilt here, so a
      // second parse with the same handler starts empty.
      out = new BufferedOutputStream(new FileOutputStream(outputFile));
      forms = new Hashtable<String, Hashtable<String, Form>>();
    } catch (FileNotFoundException e) {
      throw new SAXException(e);
    }
    
    write("<forms>\n");
  }

  @Override
  public void endDocument() throws SAXException {
    write("</forms>\n");
    try {
      if (out != null) {
        out.close();
      }
    } catch (Exception e) {
    }

  }

  @Override
  public void characters(char[] c, int start, int length) throws SAXException {
    if (currentElement != null) {
      String elemName = currentElement.name;
      // Text outside an analysis, or inside an element not listed in XML_FORM_FIELD_NAMES, is
      // dropped.
      if (form != null && isXmlFormField(elemName)) {
        char[] cCopy = new char[length];
        System.arraycopy(c, start, cCopy, 0, length);
        String charactersStr = String.valueOf(cCopy);
        // Skips chunks that are only whitespace, such as the indentation between tags.
        if(charactersStr == null || charactersStr.trim().equals("")) {
          return;
        }
        // A SAX parser may split one text node across several characters calls, so these add
        // methods can run more than once for a single element.
        if (elemName.equals("form")) {
          form.addFormName(charactersStr);
        } else if (elemName.equals("lemma")) {
          form.addLemmaName(charactersStr);
        } else if (elemName.equals("pos")) {
          form.addPos(charactersStr);
        } else if (elemName.equals("tense")) {
          form.addTense(charactersStr);
        } else if (elemName.equals("voice")) {
          form.addVoice(charactersStr);
        } else if (elemName.equals("case")) {
          form.addCasus(charactersStr);
        } else if (elemName.equals("number")) {
          form.addNumber(charactersStr);
        } else if (elemName.equals("mood")) {
          form.addMood(charactersStr);
        } else if (elemName.equals("person")) {
          form.addPerson(charactersStr);
        } else if (elemName.equals("gender")) {
          form.addGender(charactersStr);
        } else if (elemName.equals("definite")) {
          form.addDefinite(charactersStr);
        }
      }
    }
  }

  @Override
  public void ignorableWhitespace(char[] c, int start, int length) throws SAXException {
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
  }

  @Override
  public void setDocumentLocator(Locator locator) {
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    // Cleared first so that no later characters call is credited to the element that just closed.
    currentElement = null;
    try {
      if (name.equals("analysis")) {
        // Relies on the matching startElement having created form for this analysis.
        if (form.isGreek()) {
          form = transcodeFromBetaCode2Unicode(form);
        } else if(form.isArabic()) {
          form = transcodeFromBuckwalter2Unicode(form);
        }
        form.normalize();
        // Only forms that pass isOk after normalization are stored or written.
        if (form.isOk()) {
          String formName = form.getFormName();
          String lemmaName = form.getLemmaName();
          Hashtable<String, Form> formLemmas = forms.get(formName);
          // Example: form "a" with lemma "b" creates a → {b} and is written. A repeat of a/b is
          // neither stored nor written. Form "a" with lemma "c" is added under "a" and written.
          if (formLemmas == null) {
            formLemmas = new Hashtable<String, Form>();
            formLemmas.put(lemmaName, form);
            forms.put(formName, formLemmas);
            write(form);
          } else {
            Form formLemma = formLemmas.get(lemmaName);
            if (formLemma == null) {
              formLemmas.put(lemmaName, form);
              write(form);
            }
          }
        }
        // Reset so that characters ignores field text until the next analysis starts.
        form = null;
      }
    } catch (ApplicationException e) {
      throw new SAXException(e);
    }

  }

  @Override
  public void startElement(String uri, String localName, String name, Attributes attrs)
      throws SAXException {
    currentElement = new Element(name);
    if(name.equals("analysis")) {
      form = new Form();
      form.setProvider(provider);
      form.setLanguage(language);
    }
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
  }

  /**
   * Linear, case-insensitive scan over the field names, run for every text chunk inside an
   * analysis.
   */
  private boolean isXmlFormField(String fieldName) {
    boolean isXmlFormField = false;
    for (int i = 0; i < XML_FORM_FIELD_NAMES.length; i++) {
      String n = XML_FORM_FIELD_NAMES[i];
      if (fieldName.toLowerCase().equals(n)) {
        isXmlFormField = true;
        break;
      }
    }
    return isXmlFormField;
  }

  /**
   * Encodes as UTF-8 and flushes after each write, so the file holds every form written so far.
   */
  private void write(String outStr) throws SAXException {
    try {
      byte[] bytes = outStr.getBytes("utf-8");
      out.write(bytes, 0, bytes.length);
      out.flush();
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  /**
   * Writes the XML that Form produces for itself, in UTF-8 and flushed at once like the string
   * overload.
   */
  private void write(Form form) throws SAXException {
    try {
      String xmlFormStr = form.getXmlString();
      byte[] bytes = xmlFormStr.getBytes("utf-8");
      out.write(bytes, 0, bytes.length);
      out.flush();
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }
  
  /**
   * Transcodes form and lemma name from beta code to Unicode.
   */
  private Form transcodeFromBetaCode2Unicode(Form form) throws ApplicationException {
    // Changes the given Form in place and returns that same instance.
    String formName = form.getFormName();
    String lemmaName = form.getLemmaName();
    Transcoder transcoder = Transcoder.getInstance();
    String encodedUnicodeForm = transcoder.transcodeFromBetaCode2Unicode(formName);
    String encodedUnicodeLemma = transcoder.transcodeFromBetaCode2Unicode(lemmaName);

    // Transform "σ" to "ς" at the end of a word
    if (encodedUnicodeForm != null && encodedUnicodeForm.endsWith("σ")) {
      // Only the last character is replaced; a σ inside the word is left as it is.
      int length = encodedUnicodeForm.length();
      encodedUnicodeForm = encodedUnicodeForm.substring(0, length - 1) + "ς";
    }
    if (encodedUnicodeLemma != null && encodedUnicodeLemma.endsWith("σ")) {
      int length = encodedUnicodeLemma.length();
      encodedUnicodeLemma = encodedUnicodeLemma.substring(0, length - 1) + "ς";
    }
    form.setFormName(encodedUnicodeForm);
    form.setLemmaName(encodedUnicodeLemma);
    return form;
  }

  /**
   * Transcodes form and lemma name from Buckwalter to Unicode.
   */
  private Form transcodeFromBuckwalter2Unicode(Form form) throws ApplicationException {
    String formName = form.getFormName();
    String lemmaName = form.getLemmaName();
    Transcoder transcoder = Transcoder.getInstance();
    String encodedUnicodeForm = transcoder.transcodeFromBuckwalter2Unicode(formName);
    String encodedUnicodeLemma = transcoder.transcodeFromBuckwalter2Unicode(lemmaName);

    // Unlike the beta code path, no character is changed after transcoding.
    form.setFormName(encodedUnicodeForm);
    form.setLemmaName(encodedUnicodeLemma);
    return form;
  }


}

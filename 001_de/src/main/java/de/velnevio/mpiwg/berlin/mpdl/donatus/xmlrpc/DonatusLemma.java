/*
 * Models a Donatus lemma with its form, language, type, definition and variant list, and
 * serializes it to the lemma XML that DonatusCacheOld stores and parses again. The constructor
 * seeds the list with a variant equal to the lemma form. addVariant registers a variant with the
 * owning morphology document, but lists it only when neither that object nor its form is present
 * yet.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import java.util.ArrayList;

public class DonatusLemma {

    private DonatusMorphologyDocument morphDocument;
    private String language;
    private String type = DonatusConstants.TYPE_DONATUS;
    private String form;
    private String definition = "";
    private ArrayList<DonatusVariant> variants;


    /**
     * The variant list always starts with one variant; for example, form "amo" starts the list as
     * ["amo"] with the lemma's type.
     */
    public DonatusLemma(DonatusMorphologyDocument morphDoc, String language, String type, String form) {
        morphDocument = morphDoc;
        this.language = language;
        this.type = type;
        this.form = form;
        variants = new ArrayList<DonatusVariant>();
        DonatusVariant variant = new DonatusVariant(this, type, form);
        variants.add(variant);
    }


    public String getLanguage() {
        return language;
    }


    public String getForm() {
        return form;
    }


    public ArrayList<DonatusVariant> getVariants() {
        return variants;
    }


    /**
     * Returns a new list filtered by exact type match; the internal list is not changed.
     */
    public ArrayList<DonatusVariant> getVariants(String type) {
        ArrayList<DonatusVariant> result = new ArrayList<DonatusVariant>();
        for (int i = 0; i < variants.size(); i++) {
            DonatusVariant variant = variants.get(i);
            String vType = variant.getType();
            if (vType.equals(type)) {
                result.add(variant);
            }
        }
        return result;
    }


    public void setDefinition(String def) {
        definition = def;
    }


    /**
     * putVariant runs even when the variant is then skipped. For example, with ["amo"] listed, a
     * different object with form "amo" is registered in the document but not added here.
     */
    public void addVariant (DonatusVariant variant) {
        morphDocument.putVariant(variant);
        if (!variants.contains(variant)) {
            if (!variantsContainsForm(variant.getForm())) {
                variants.add(variant);
            }
            else {
                // this variant is contained in another instance
            }
        }
    }


    /**
     * Always emits a definition element, even when it is empty, then the variants in list order,
     * and ends with a newline.
     */
    public String getXmlString() {

        String xmlString = "<lemma form=\"" + form + "\" lang=\"" + language + "\">";

        xmlString += "<definition>" + definition + "</definition>";

        for (int i = 0; i < variants.size(); i++) {
            DonatusVariant variant = variants.get(i);
            String variantXmlString = variant.getXmlString();
            xmlString += variantXmlString;
        }
        xmlString += "</lemma>\n";
        return xmlString;
    }
    
    @Override
    public String toString() {
    	return this.getXmlString();
    }


    /**
     * Compares forms by equals across the whole list; the variant objects themselves are not
     * compared.
     */
    private boolean variantsContainsForm(String variantForm) {
        boolean contains = false;
        for (int i = 0; i < variants.size(); i++) {
            DonatusVariant v = variants.get(i);
            String vForm = v.getForm();
            if (vForm.equals(variantForm)) {
                contains = true;
            }
        }
        return contains;
    }

}

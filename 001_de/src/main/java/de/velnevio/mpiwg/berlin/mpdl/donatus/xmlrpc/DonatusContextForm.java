/*
 * Keeps the language of a Donatus context-form element and writes it back as an empty context-form
 * element with only its lang attribute.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import java.util.ArrayList;

/**
 * TODO: Verarbeitung von context-form-Elementen implementieren.
 */
public class DonatusContextForm {

    private String language;
    private String xlinkHref;
    private ArrayList<DonatusToken> tokens;
    private DonatusAnalysis analysis;

    public DonatusContextForm(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }


    /**
     * Only lang is written; for example, language "la" gives "<context-form
     * lang="la"></context-form>".
     */
    public String getXmlString() {

        String xmlString = "<context-form lang=\"" + language + "\">";


        xmlString += "</context-form>";
        return xmlString;
    }

}

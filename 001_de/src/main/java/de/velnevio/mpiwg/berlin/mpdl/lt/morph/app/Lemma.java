/*
 * Groups the forms of one lemma, each kept once per language and form name in a hash table. Forms
 * arrive through the three-argument constructor, which adds the lemma name itself as a form, and
 * through addForm or setForms. There a second form with the same key replaces the first only if
 * Form.isRicherThan says it is richer. getForms and getFormsList return the stored forms;
 * getXmlString describes the lemma without them.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.morph.app;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public  class Lemma implements Comparable<Lemma>{
       		  
		   private String provider;    	    
   	       private String language;
   	       private String lemmaName;
   	       /**
   	        * Keyed by language + "###" + form name, e.g. "la###amo". It stays null until the
   	        * three-argument constructor or the first addForm creates it.
   	        */
   	       private Hashtable <String, Form>forms;
   	    	   	
   	   
   	       /**
   	        * Constructor
   	        */
   	       public Lemma(){   	    	 
   	      
   	       }      	 
   	       

   	       /**
   	        * Constructor
   	        * @param provider
   	        * @param language
   	        * @param lemmaName
   	        */
   	    public Lemma(String provider, String language, String lemmaName){
   	    	
   	    	this.provider = provider;
   	    	this.language = language;
   	    	this.lemmaName = lemmaName;	    	
   	    	forms = new Hashtable <String, Form>();
   	    	
   	    	// Every lemma built this way holds at least one form, the lemma name itself, with the
   	    	// lemma's provider and language.
   	    	Form form = new Form(provider, language, lemmaName);
   	    	addForm(form);    	  
		}
	      

	    public String getProvider() {
			return provider;
		}

	
		public void setProvider(String provider) {
			this.provider = provider;
		}
		
		
		public void addProvider(String newProvider) {
			if(provider == null){
				provider = newProvider;
			}else{
			   provider += newProvider;
			}	
		}

		public String getLanguage() {
			return language;
		}

	
		public void setLanguage(String language) {
			this.language = language;
		}
		
		public void addLanguage(String newLanguage) {
			if(language == null){
				language = newLanguage;
			}else{
			   language += newLanguage;
			}	
		}

		public String getLemmaName() {
			return lemmaName;
		}

	
		public void setLemmaName(String lemmaName) {
			this.lemmaName = lemmaName;
		}
		
		
		public void addLemmaName(String newLemmaName) {
			if(lemmaName== null){
				lemmaName = newLemmaName;
			}else{
			   lemmaName += newLemmaName;
			}	
		}

		
		public Hashtable<String, Form> getForms() {
			return forms;
		}
		
		
		/**
		 * Gets all forms, found by a given provider
		 * @param provider
		 * @return
		 */
		public ArrayList<Form> getForms(String provider) {
			// Keeps forms whose provider equals the given one exactly; the order follows the hash
			// table and is not defined.
			ArrayList<Form> result = new ArrayList<Form>();
			
			Enumeration <String>keys = forms.keys();
			while(keys.hasMoreElements() == true){
				String key = keys.nextElement();
				Form form = forms.get(key);
				String prov = form.getProvider(); 
				if(prov.equals(provider) == true){
					result.add(form);
				}								
			}
			return result;
		}
		
		public ArrayList<Form> getFormsList() {
			ArrayList<Form> result = new ArrayList<Form>();
			if(forms != null){
				Enumeration <String>keys = forms.keys();
				while(keys.hasMoreElements() == true){
					String key = keys.nextElement();
					Form form = forms.get(key);
					result.add(form);
				}
			}
			return result;
		}
		
		public void setForms(ArrayList<Form> forms) {
			for(int i=0; i<forms.size(); i++){
				Form f = forms.get(i);
				addForm(f);
            }
		}
		
		
		public void addForm(Form newForm) {			
			// Example: a form "amo" in language "la" gets the key "la###amo". Adding another
			// "la###amo" that has a part of speech, while the stored one has none, replaces it;
			// otherwise the stored form stays.
			String formKey = newForm.getLanguage() + "###" + newForm.getFormName();
			
			if(forms == null){
				forms = new Hashtable <String, Form>();
			}
			Form f = forms.get(formKey);
			if(f == null){
				forms.put(formKey, newForm);
			}else{
				if(newForm.isRicherThan(f)){
					forms.put(formKey, newForm);
				}
			}			
		}
		
		
		/**
		 * formKey must be built the same way as in addForm, language + "###" + form name.
		 */
		public Form getForm(String formKey) {
    	   return forms.get(formKey);
       }

		 /**
		  * Unlike Form.getXmlString, all three elements are written even when a field is null, and
		  * the forms are left out.
		  */
		 public String getXmlString(){
		      String xmlString = "<lemma>\n";
		      xmlString += "  <provider>" + provider + "</provider>\n";
		      xmlString += "  <language>" + language + "</language>\n";
		      xmlString += "  <lemma-name>" + lemmaName + "</lemma-name>\n";	      
		      xmlString += "</lemma>";	      
		      return xmlString;
		  }  


   	       public String toString(){
		      return getXmlString();
		   }

			@Override
			public int compareTo(Lemma l) {
				if(l.getLemmaName() == null && getLemmaName() == null){
					return 0;
				}else if(getLemmaName() == null){
					return 1;
				}else if(l.getLemmaName() == null){
					return -1;
				}
				return getLemmaName().compareTo(l.getLemmaName());
			}
}

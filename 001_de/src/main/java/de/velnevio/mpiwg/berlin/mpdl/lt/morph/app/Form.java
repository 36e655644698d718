/*
 * Holds one analysed word form: provider, language, form and lemma names, and grammatical
 * features, all as plain strings. Features are filled either by set methods or by add methods that
 * append text to what is already there. normalize prepares the form and lemma names for
 * comparison, and isOk and isRicherThan judge completeness. Lemma.addForm uses isRicherThan to
 * decide which of two forms with the same key is kept. getXmlString renders the non-null fields as
 * a small XML element.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.morph.app;

/**
 * One analysed word form with its lemma and grammatical features, all held as plain strings. Forms
 * are ordered by form name, with null names last.
 */
public  class Form implements Comparable<Form>{
       	   
   	    /**
   	     * Source of the analysis; Lemma.getForms(provider) selects forms by exact match on it.
   	     */
   	    private String provider;
   	    private String language;
   	    private String formName;
   	    private String lemmaName;
   	    private String pos;
   	    private String tense;
   	    private String voice;
   	    private String casus;
   	    private String number;
   	    private String mood;
   	    private String person;
   	    private String gender;
   	    private String definite;
   	    

   	    /**
   	     * Constructor
   	     */
   	    public Form(){
   	    	
   	    }
   	    
   	    

   	    /**
   	     * Constructor
   	     * @param provider
   	     * @param language
   	     * @param formName
   	     */
   	    public Form(String provider, String language, String formName){
   	    	this.provider = provider;
   	    	this.language = language;
   	    	this.formName = formName;
   	    }
   	    

   	 	/**
   	 	 * Normalizes the form to easily compare it with
   	 	 * other forms
   	 	 */
   	 	public void normalize(){
   	 		// a form without form or lemma name stays as it is (isOk rejects it)
   	 		if(formName == null || lemmaName == null){
   	 			return;
   	 		}
   	 		// Lower-casing comes first so later comparisons ignore case, e.g. "Amo" and "amo" end
   	 		// up equal.
   	 		formName = formName.toLowerCase();    	
   	 		lemmaName = lemmaName.toLowerCase();
   	 		
   	 		// xml escaping
   			formName = formName.replaceAll("&", "&amp;");
   			// Escaping & before this and the other characters keeps the & of the entities added
   			// here from being escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
   			formName = formName.replaceAll("'", "&apos;");
   			formName = formName.replaceAll("<", "&lt;");
   			formName = formName.replaceAll(">", "&gt;");    			
   			formName = formName.replaceAll("\"", "&quot;");
   			
   			lemmaName = lemmaName.replaceAll("&", "&amp;");
   			lemmaName = lemmaName.replaceAll("'", "&apos;");
    		lemmaName = lemmaName.replaceAll("<", "&lt;");
    		lemmaName = lemmaName.replaceAll(">", "&gt;");    			
    		lemmaName = lemmaName.replaceAll("\"", "&quot;");
   	 		
   	 		// Removes a # followed by one digit anywhere in the lemma name, e.g. "amo#2" becomes
   	 		// "amo". Only the first digit after the # goes, so "amo#12" becomes "amo2".
   	 		lemmaName = lemmaName.replaceAll("#[0-9]", "");   	 			

    		
            // for arabic: a lemma ending with a digit gets the digit cut off
            if(isArabic() == true && lemmaName != null && lemmaName.length() > 0){
            	// Only one trailing digit is cut, after the # removal above: "abc12" becomes
            	// "abc1".
            	int length = lemmaName.length();
            	char lastChar = lemmaName.charAt(length-1);
            	boolean isDigit = Character.isDigit(lastChar);
            	if(isDigit == true){
            		lemmaName = lemmaName.substring(0, length-1);
            	}    			
            }
    		
   	 		// Hyphens, spaces and plus signs are then stripped from both names, e.g. "ab-c d+e"
   	 		// becomes "abcde"; the + needs escaping because replaceAll takes a regex.
   	 		formName = formName.replaceAll("-", "");
   	 		lemmaName = lemmaName.replaceAll("-", "");
   	 		
   	 		formName = formName.replaceAll(" ", "");
   	 		lemmaName = lemmaName.replaceAll(" ", "");
   	 		
   	 		formName = formName.replaceAll("\\+", "");
   	 		lemmaName = lemmaName.replaceAll("\\+", "");
    	}
   	 	
   	 	
   	 	/**
   	 	 * Checks, if form is complete for dictionary lookup
   	 	 * @return
   	 	 */
   	 	public boolean isOk(){
   	 		// A name of length 0 or 1 fails as well as a null one, so both names need at least two
   	 		// characters and "a" as a form or lemma name is rejected. Running normalize first can
   	 		// shorten a name below this limit, e.g. "a-" becomes "a".
   	 		boolean ret = true;
   	 		if(formName == null || lemmaName == null){
   	 			ret = false;
   	 		}else if(formName.length() == 0 || lemmaName.length() == 0 
   	 				|| formName.length() == 1 || lemmaName.length() == 1){
   	 			ret = false;
   	 		}
   	 		return ret;
   	 	}   	
   	 	
 	 
   	 	/**
   	 	 * Checks, if the language is greek
   	 	 * @return
   	 	 */
   	 	public boolean isGreek(){
   	 		boolean ret = false;
   	 		// The language code is compared exactly, so "el" matches but "EL" or "el-GR" does not;
   	 		// a null language gives false.
   	 		if(language != null && language.equals("el") == true){
   	 			ret = true;
   	 		}	
   	 		return ret;
   	 	}
 	    

   	 	/**
   	 	 * Checks, if the language is arabic
   	 	 * @return
   	 	 */
   	 	public boolean isArabic(){
   	 		boolean ret = false;
   	 		if(language != null && language.equals("ar") == true){
   	 			ret = true;
   	 		}	
   	 		return ret;
   	 	}
   	 	
   	 	
   	 	/**
   	 	 * Checks, if this form is richer than the given one.
   	 	 * The criterion is completeness and the part of speech.
   	 	 * @param otherForm
   	 	 * @return
   	 	 */
   	 	public boolean isRicherThan(Form otherForm){
   	 		// A form that is not ok is never richer, and an ok form beats one that is not ok.
   	 		// Between two ok forms, this one is richer only when it has a non-empty part of speech
   	 		// and the other has none. In every other case, including equal or both-empty pos, the
   	 		// result is false, so Lemma.addForm keeps the form it already holds.
   	 		boolean richer = false;
   	 		
   	 		if(isOk() == false){
   	 			return false;
   	 		}
   	 		if(otherForm.isOk() == false){
   	 			return true;
   	 		}
   				
   			// pos comparison
   			String otherFormPos = otherForm.getPos();  			
   			if(pos != null && pos.length() > 0 && (otherFormPos == null || otherFormPos.length() == 0)){
   				return true;
   			}
   	 		
   	 		
   	 		return richer;
   	 	}

   	   
	    /**
	     * Each element is written only when its field is not null. Values are inserted as they
	     * stand, so only the form and lemma names carry XML escaping, and only after normalize has
	     * run.
	     */
	    public String getXmlString(){
	      String xmlString = "<form>\n";
	      if(provider != null){
	    	 xmlString += "  <provider>" + provider + "</provider>\n";
	      }
	      if(language != null){
 	         xmlString += "  <language>" + language + "</language>\n";
 	      }	
	      if(formName != null){
	        xmlString += "  <form-name>" + formName + "</form-name>\n";
	      }
	      if(lemmaName != null){    	  
	         xmlString += "  <lemma-name>" + lemmaName + "</lemma-name>\n";
	      }
	      if(pos != null){
	         xmlString += "  <pos>" + pos + "</pos>\n";    	  
	      }
	      if(tense != null){
	         xmlString += "  <tense>" + tense + "</tense>\n";
	      }
	      if(voice != null){
	         xmlString += "  <voice>" + voice + "</voice>\n";
	      }
	      if(casus != null){
	         xmlString += "  <casus>" + casus + "</casus>\n";
	      }
	      if(number != null){
	         xmlString += "  <number>" + number + "</number>\n";
	      }
	      if(mood != null){
	         xmlString += "  <mood>" + mood + "</mood>\n";
	      }
	      if(person != null){
	         xmlString += "  <person>" + person + "</person>\n";
	      }
	      if(gender != null){
	         xmlString += "  <gender>" + gender + "</gender>\n";
	      }
	      if(definite != null){
		         xmlString += "  <definite>" + definite + "</definite>\n";
		      }
	     
	      xmlString += "</form>\n";      
	      return xmlString;
	    }  

	    public String toString(){
	      return getXmlString();
	    }

	    public String getTense() {
	  	  return tense;
	    }
	
	    public void setTense(String tense) {
		   this.tense = tense;
	    }
	    
	    /**
	     * The add methods append without a separator, starting from the new value when the field
	     * is null: addTense("pres") then addTense("ent") gives "present".
	     */
	    public void addTense(String newTense) {
		    if(this.tense == null){
		    	this.tense = newTense;
		    }else{
		       this.tense += newTense;
		    }
	    }    
	    
	    public String getVoice() {
		  return voice;
	    }
	
	    public void setVoice(String voice) {
		  this.voice = voice;
	    }
	    
	    public void addVoice(String newVoice) {
		 if(this.voice == null){
			 this.voice = newVoice;
		 }else{
			 this.voice += newVoice;
		 }
	    }  
	    
	    public String getCasus() {
		  return casus;
	    }
	
	    public void setCasus(String casus) {
		  this.casus = casus;
	    }
	    
	    public void addCasus(String newCasus) {
		  if(this.casus == null){
			  this.casus = newCasus;
		  }else{
		      this.casus += newCasus;
		  }
	    }
	    
	    public String getNumber() {
		    return number;
	    }
	
	    public void setNumber(String number) {
		    this.number = number;
	    }
	    
	    public void addNumber(String newNumber) {
		  if(this.number == null){
			  this.number = newNumber;
		  }else{
			  this.number += newNumber;
		  }
	    }
	    
	    public String getMood() {
		  return mood;
	    }
	
	    public void setMood(String mood) {
	      this.mood = mood;
        }	    

	    public void addMood(String newMood) {
		   if(this.mood == null){
			   this.mood = newMood;
		   }else{
		      this.mood += newMood;
		   }
	    }
	    
	    public String getPerson() {
		  return person;
	    }
	
	    public void setPerson(String person) {
	      this.person = person;
	    }
	    
	    public void addPerson(String newPerson) {
		  if(this.person == null){
			  this.person = newPerson;
		  }else{
		      this.person += newPerson;
		  }
	    }
	    
	    public String getGender() {
		  return gender;
	    }
	
	    public void setGender(String gender) {
		  this.gender = gender;
	    }
	    
	    public void addGender(String newGender) {
		  if(this.gender == null){
			  this.gender = newGender;
		  }else{
			  this.gender += newGender;
		  }
	    } 

	    public String getDefinite() {
		  return definite;
	    }
	
	    public void setDefinite(String definite) {
		  this.definite = definite;
	    }
	    
	    public void addDefinite(String newDefinite) {
		  if(this.definite == null){
			  this.definite = newDefinite;
		  }else{
			  this.definite += newDefinite;
		  }
       }
	    
	    public String getLemmaName() {
	  	  return lemmaName;
	    }
	    
	    public String getPos(){
	      return pos;
	    }

	    public String getProvider() {
		  return provider;
	    }
	
	    public void setProvider(String provider) {
		 this.provider = provider;
	    }

	    public void addProvider(String newProvider) {
			  if(this.provider == null){
				  this.provider = newProvider;
			  }else{
			      this.provider += newProvider;
			  }
        }

	    public String getLanguage() {
		  return language;
	    }
	
	    public void setLanguage(String language) {
		  this.language = language;
	    }

		public void addLanguage(String newLanguage) {
			  if(this.language == null){
				  this.language = newLanguage;
			  }else{
			      this.language += newLanguage;
			  }
	    }
	
	    public String getFormName() {
		  return formName;
	    }
	
	    public void setFormName(String formName) {
		  this.formName = formName;
	    }    
	    
	    public void addFormName(String newFormName) {
		  if(this.formName == null){
			  this.formName = newFormName;
		  }else{
		      this.formName += newFormName;
		  }
	    }
	    
	    public void setLemmaName(String lemmaName) {
		  this.lemmaName = lemmaName;
	    }

	  	public void addLemmaName(String newLemmaName) {
			  if(this.lemmaName == null){
				  this.lemmaName = newLemmaName;
			  }else{
			      this.lemmaName += newLemmaName;
			  }
	    }
	  	
	  	
	  	public void setPos(String pos) {
		   this.pos = pos;
	    }
	  	
	  	 public void addPos(String newPos) {
			  if(this.pos == null){
				  this.pos = newPos;
			  }else{
			      this.pos += newPos;
			  }
	     }

			@Override
			public int compareTo(Form f) {
				// Forms without a name sort after named ones, and two nameless forms compare
				// equal. Named forms compare in String order, which puts upper case before lower
				// case, e.g. "Z" before "a".
				if(f.getFormName() == null && getFormName() == null){
					return 0;
				}else if(getFormName() == null){
					return 1;
				}else if(f.getFormName() == null){
					return -1;
				}
				return getFormName().compareTo(f.getFormName());
			}
}

package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer;

/**
 * Normalize special characters of a string.
 */

public class MpdlMorphDataNormalizer {

	private String language;

	/**
	 * Constructs a new Normalizer for the given language.
	 */
	public MpdlMorphDataNormalizer(String language) {
		this.language = language;
	}

	/**
	 * Normalizes a string.
	 * 
	 * @param s String to be normalized.
	 * @return Normalized string.
	 */
	public String normalize(String s) {
	    // Lowercases every character except the first and those that follow whitespace, then drops
	    // spaces, '+' and '-'. For example, "Ab-Cd Ef" becomes "AbcdEf".
	    StringBuffer buf = new StringBuffer();
	    boolean beginWord = true;
	    for (int i = 0; i < s.length(); i++) {
	        char c = s.charAt(i);
	        if (beginWord == false)
	            c = Character.toLowerCase(c);
	        // The test uses the lowered character. Tabs and newlines also start a word, but unlike
	        // spaces they are kept in the output.
	        beginWord = Character.isWhitespace(c);
	        String replace = new String();
	        switch (c) {
	        case (char)32: // Simple Space
	            replace = "";
	            break;
	        case (char)43:
	            replace = "";
	            break;
	        case (char)45:
	            replace = "";
	            break;
	        default:
	            replace = replace + c;
	            break;
	        }
	        buf.append(replace);
	    }
	    
	    return buf.toString();
	}

}

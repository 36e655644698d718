package de.velnevio.mpiwg.berlin.mpdl.lt.lex.app;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lexica known to the language technology, by language.
 */
public class Lexica {
	/**
	 * Created on the first call to getInstance; the constructor fills it with every lexicon.
	 */
	private static Lexica instance;
	private ArrayList<Lexicon> lexicons = new ArrayList<Lexicon>();
	private HashMap<String, ArrayList<Lexicon>> languageLexicons = new HashMap<String, ArrayList<Lexicon>>();

	/**
	 * singleton
	 * @return
	 */
	public static Lexica getInstance() {
		if (instance == null) {
			instance = new Lexica();
		}
		return instance;
	}

	private Lexica() {
		// Greek with betacode keys, e.g. "au)to/s"
		add("el", new Lexicon("autenrieth", "Autenrieth, A Homeric Dictionary"));
		add("la", new Lexicon("ls", "Lewis & Short, A Latin Dictionary"));
	}

	private void add(String language, Lexicon lexicon) {
		lexicons.add(lexicon);
		// A language's list is made when its first lexicon is added; lexicons also holds every
		// lexicon, in the order added.
		ArrayList<Lexicon> langLexicons = languageLexicons.get(language);
		if (langLexicons == null) {
			langLexicons = new ArrayList<Lexicon>();
			languageLexicons.put(language, langLexicons);
		}
		langLexicons.add(lexicon);
	}

	public ArrayList<Lexicon> getLexicons() {
		// The list itself is returned, so a caller's changes alter the registry.
		return lexicons;
	}

	/**
	 * @param language
	 * @return the lexica of the language, or null if it has none
	 */
	public ArrayList<Lexicon> getLexicons(String language) {
		return languageLexicons.get(language);
	}
}

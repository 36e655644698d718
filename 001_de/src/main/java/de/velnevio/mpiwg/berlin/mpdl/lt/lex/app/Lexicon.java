package de.velnevio.mpiwg.berlin.mpdl.lt.lex.app;

/**
 * A lexicon: its name is also the name of its database in the lexicon environment.
 */
public class Lexicon implements Cloneable {
	private String name;
	private String description;

	public Lexicon(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * A new Lexicon with the same name and description; Strings are immutable, so sharing them is
	 * enough for a copy.
	 */
	public Lexicon clone() {
		return new Lexicon(name, description);
	}
}

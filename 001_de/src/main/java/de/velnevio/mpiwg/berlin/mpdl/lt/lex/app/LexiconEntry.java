package de.velnevio.mpiwg.berlin.mpdl.lt.lex.app;

/**
 * One entry of a lexicon: the key (form name) and the stored text of the entry.
 */
public class LexiconEntry {
	private String lexiconName;
	private String formName;
	private String content;

	/**
	 * No argument is checked; nulls are stored as given, and only content has a getter.
	 */
	public LexiconEntry(String lexiconName, String formName, String content) {
		this.lexiconName = lexiconName;
		this.formName = formName;
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}

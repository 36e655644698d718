package de.velnevio.mpiwg.berlin.mpdl.xml.xquery;

import java.util.ArrayList;

/**
 * The hits from position "from" to position "to" (zero-based, inclusive) of an XQuery result, and
 * the size of the whole result.
 */
public class Hits {
	private ArrayList<Hit> hits;
	private int from;
	private int to;
	/**
	 * Size of the whole result, not of hits; 0 until setSize is called.
	 */
	private int size;

	/**
	 * hits holds only the items from from to to.
	 */
	public Hits(ArrayList<Hit> hits, int from, int to) {
		this.hits = hits;
		this.from = from;
		this.to = to;
	}

	public ArrayList<Hit> getHits() {
		return hits;
	}

	public int getFrom() {
		return from;
	}

	public int getTo() {
		return to;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

}

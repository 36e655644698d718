package de.velnevio.mpiwg.berlin.mpdl.xml.xquery;

/**
 * One item of an XQuery result: its XML (or string value), its kind, its name, the page it is on
 * and its position among same-named elements on that page.
 */
public class Hit {
	/**
	 * The kinds of an item; type stays 0 until setType is called.
	 */
	public static int TYPE_ATOMIC_VALUE = 1;
	public static int TYPE_ELEMENT = 2;
	public static int TYPE_ATTRIBUTE = 3;
	private String content;
	private int type;
	private String name;
	private int page;
	/**
	 * Page and position count from 1: the second s on page 1 has position 2.
	 */
	private int hitPagePosition;

	public Hit(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getHitPagePosition() {
		return hitPagePosition;
	}

	public void setHitPagePosition(int hitPagePosition) {
		this.hitPagePosition = hitPagePosition;
	}

}

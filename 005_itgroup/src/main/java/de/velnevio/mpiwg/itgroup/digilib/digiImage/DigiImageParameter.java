package de.velnevio.mpiwg.itgroup.digilib.digiImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parameters of one digilib view, as the Scaler reads them: fn (file or folder) and pn (page),
 * the destination size dw/dh, the relative window wx/wy/ww/wh, the scale ws and the operations rot,
 * mo, brgt, cont, rgbm, rgba, ddpi, ddpix, ddpiy. Every key is always present; an empty value is
 * not sent. The original size of the image is kept beside them.
 */
public class DigiImageParameter {

	/** all keys, in request order. */
	private static final String[] KEYS = { "fn", "pn", "dw", "dh", "wx", "wy", "ww", "wh", "ws", "rot", "mo",
			"brgt", "cont", "rgbm", "rgba", "ddpi", "ddpix", "ddpiy" };

	/** the defaults of the keys: the whole image, page 1, no operation. */
	private static final String[] DEFAULTS = { "", "1", "", "", "0", "0", "1", "1", "1", "0", "", "0", "0", "",
			"", "", "", "" };

	/** one "key":"value" pair of what save writes. */
	private static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	/**
	 * Filled in KEYS order and insertion-ordered, so save and the Scaler request send the keys in
	 * that order.
	 */
	private Map<String, String> parameters = new LinkedHashMap<String, String>();

	/** the editor input type the view was opened from. */
	private int type;

	private int originalWidth;

	private int originalHeight;

	/**
	 * The whole image of fn with the default parameters.
	 */
	public DigiImageParameter(String fn) {
		// KEYS[i] takes DEFAULTS[i]; the two arrays must keep the same length and order.
		for (int i = 0; i < KEYS.length; i++) {
			parameters.put(KEYS[i], DEFAULTS[i]);
		}
		// Putting fn again keeps its place first but replaces the empty default.
		parameters.put("fn", fn);
	}

	/**
	 * The parameters of the map; keys that are not parameters are left out, missing ones keep their
	 * default.
	 */
	public DigiImageParameter(Map<String, String> map) {
		// Starts from the defaults with an empty fn; a map without fn leaves it empty.
		this("");
		for (String key : KEYS) {
			// A null value is skipped like a missing key; an empty string is taken and replaces
			// the default, so that key is not sent.
			if (map.get(key) != null) {
				parameters.put(key, map.get(key));
			}
		}
	}

	/**
	 * Reads back what {@link #save(OutputStream)} wrote.
	 */
	public static DigiImageParameter load(InputStream in) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// The whole stream is read as UTF-8 and only quoted pairs are taken; text that holds none
		// gives the defaults rather than an error.
		Matcher m = PAIR.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		while (m.find()) {
			// An escape is undone by keeping the character after the backslash: backslash-quote
			// becomes a quote, two backslashes one.
			map.put(m.group(1).replaceAll("\\\\(.)", "$1"), m.group(2).replaceAll("\\\\(.)", "$1"));
		}
		return new DigiImageParameter(map);
	}

	/**
	 * Writes the parameters as one JSON object of strings.
	 */
	public void save(OutputStream out) {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			// The separator goes before every pair but the first: the length is 1 only right after
			// the opening brace.
			json.append(json.length() > 1 ? ", " : "").append('"').append(e.getKey()).append("\": \"");
			// Backslashes are escaped before quotes, else the backslash added before a quote would
			// be doubled.
			json.append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		json.append("}\n");
		try {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			// Write errors come out unchecked, since save declares no IOException.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Puts every parameter into the map.
	 * 
	 * @param map
	 *            the map to fill, or null for a new one.
	 * @return the map: a copy, changing it leaves the parameters alone.
	 */
	public Map<String, String> createMapFromParameters(Map<String, String> map) {
		// A given map is filled in place: its parameter keys are overwritten, its other keys stay.
		if (map == null) {
			map = new LinkedHashMap<String, String>();
		}
		map.putAll(parameters);
		return map;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setDw(int dw) {
		parameters.put("dw", String.valueOf(dw));
	}

	public void setDh(int dh) {
		parameters.put("dh", String.valueOf(dh));
	}

	public float getWx() {
		// Throws NumberFormatException if wx is empty or not a number, e.g. when a loaded file set
		// it to an empty string.
		return Float.parseFloat(parameters.get("wx"));
	}

	public void setWx(float wx) {
		// String.valueOf writes 0.25 as 0.25 but values below 0.001 in exponent form, e.g. 1.0E-4.
		parameters.put("wx", String.valueOf(wx));
	}

	public float getWy() {
		return Float.parseFloat(parameters.get("wy"));
	}

	public void setWy(float wy) {
		parameters.put("wy", String.valueOf(wy));
	}

	public float getWw() {
		return Float.parseFloat(parameters.get("ww"));
	}

	public void setWw(float ww) {
		parameters.put("ww", String.valueOf(ww));
	}

	public float getWh() {
		return Float.parseFloat(parameters.get("wh"));
	}

	public void setWh(float wh) {
		parameters.put("wh", String.valueOf(wh));
	}

	public int getOriginalWidth() {
		return originalWidth;
	}

	public void setOriginalWidth(int originalWidth) {
		this.originalWidth = originalWidth;
	}

	public int getOriginalHeight() {
		return originalHeight;
	}

	public void setOriginalHeight(int originalHeight) {
		this.originalHeight = originalHeight;
	}

}

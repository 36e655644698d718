package de.velnevio.mpiwg.berlin.mpdl.lt.general;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;

import java.text.Normalizer;
import java.util.HashMap;

/**
 * Transcodes Greek betacode and Arabic Buckwalter to Unicode and back.
 * Betacode: letters (case makes no difference), "*" before a capital with its marks,
 * ")" "(" breathings, "/" "\" "=" accents, "|" iota subscript, "+" diaeresis after the letter;
 * "s" at a word's end is a final sigma.
 */
public class Transcoder {
	private static Transcoder instance;
	/**
	 * A betacode letter and the Greek letter at the same index belong together, so both strings
	 * must keep the same length and order.
	 */
	private static String BETACODE_LETTERS = "abgdezhqiklmncoprstufxywv";
	private static String GREEK_LETTERS = "αβγδεζηθικλμνξοπρστυφχψωϝ";
	private static String BETACODE_MARKS = ")(+/\\=|";
	/**
	 * Each mark belongs with the betacode mark at the same index. The mark groups in the encoder
	 * and the iota check in the decoder rely on this order.
	 */
	private static String GREEK_MARKS = "\u0313\u0314\u0308\u0301\u0300\u0342\u0345";
	private static String BETACODE_PUNCTUATION = ":'";
	private static String GREEK_PUNCTUATION = "\u0387\u2019";
	/**
	 * Each Buckwalter character belongs with the Arabic character at the same index, so both
	 * strings must keep the same length.
	 */
	private static String BUCKWALTER = "'|>&<}AbptvjHxd*rzs$SDTZEg_fqklmnhwYyFNKaui~o`{PJVG";
	private static String ARABIC = "\u0621\u0622\u0623\u0624\u0625\u0626\u0627\u0628\u0629\u062A\u062B\u062C\u062D\u062E\u062F\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063A\u0640\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u0649\u064A\u064B\u064C\u064D\u064E\u064F\u0650\u0651\u0652\u0670\u0671\u067E\u0686\u06A4\u06AF";
	private HashMap<Character, Character> buckwalter2Unicode = new HashMap<Character, Character>();
	private HashMap<Character, Character> unicode2Buckwalter = new HashMap<Character, Character>();

	/**
	 * singleton
	 * @return
	 */
	public static Transcoder getInstance() {
		if (instance == null) {
			instance = new Transcoder();
		}
		return instance;
	}

	/**
	 * Both tables are filled from the same pairs. A character repeated in either string keeps only
	 * its last pairing.
	 */
	private Transcoder() {
		for (int i = 0; i < BUCKWALTER.length(); i++) {
			buckwalter2Unicode.put(BUCKWALTER.charAt(i), ARABIC.charAt(i));
			unicode2Buckwalter.put(ARABIC.charAt(i), BUCKWALTER.charAt(i));
		}
	}

	/**
	 * Betacode to Unicode (NFC). Characters that are not betacode stay as they are.
	 * E.g. "*)/anqrwpos" gives "Ἄνθρωπος", "tw=|" gives "τῷ".
	 * @param inputStr
	 * @return
	 * @throws ApplicationException
	 */
	public String transcodeFromBetaCode2Unicode(String inputStr) throws ApplicationException {
		if (inputStr == null) {
			return null;
		}
		char[] chars = inputStr.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			// Only ASCII is lowercased, so betacode case makes no difference, and lengths stay
			// equal so i indexes inputStr and in alike.
			if (chars[k] < 128) {
				chars[k] = Character.toLowerCase(chars[k]);
			}
		}
		String in = new String(chars);
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < in.length()) {
			char c = in.charAt(i);
			boolean capital = false;
			String marks = "";
			// "*" marks a capital only if optional marks and then a letter follow. Otherwise it is
			// copied as it is.
			if (c == '*') {
				int j = i + 1;
				while (j < in.length() && BETACODE_MARKS.indexOf(in.charAt(j)) >= 0) {
					j++;
				}
				if (j < in.length() && BETACODE_LETTERS.indexOf(in.charAt(j)) >= 0) {
					capital = true;
					// Marks between "*" and the letter belong to the capital.
					marks = in.substring(i + 1, j);
					i = j;
					c = in.charAt(i);
				}
			}
			int letterIndex = BETACODE_LETTERS.indexOf(c);
			if (letterIndex < 0) {
				int punctuationIndex = BETACODE_PUNCTUATION.indexOf(c);
				// Characters that are not betacode come from inputStr, so they keep their original
				// case.
				out.append(punctuationIndex >= 0 ? GREEK_PUNCTUATION.charAt(punctuationIndex) : inputStr.charAt(i));
				i++;
				continue;
			}
			i++;
			while (i < in.length() && BETACODE_MARKS.indexOf(in.charAt(i)) >= 0) {
				marks = marks + in.charAt(i);
				i++;
			}
			char letter = GREEK_LETTERS.charAt(letterIndex);
			// For a small sigma, s1, s2 and s3 pick medial, final and lunate. A plain s is final
			// at the string's end or before anything that is not a letter.
			if (c == 's' && ! capital) {
				if (i < in.length() && in.charAt(i) >= '1' && in.charAt(i) <= '3') {
					letter = "σςϲ".charAt(in.charAt(i) - '1');
					i++;
				} else if (i >= in.length() || BETACODE_LETTERS.indexOf(in.charAt(i)) < 0) {
					letter = 'ς';
				}
			}
			out.append(capital ? Character.toUpperCase(letter) : letter);
			// combining marks in Unicode's order: diaeresis, breathing, accent, iota subscript
			for (String group : new String[] {"+", ")(", "/\\=", "|"}) {
				for (int m = 0; m < marks.length(); m++) {
					int markIndex = BETACODE_MARKS.indexOf(marks.charAt(m));
					if (group.indexOf(marks.charAt(m)) >= 0) {
						out.append(GREEK_MARKS.charAt(markIndex));
					}
				}
			}
		}
		// NFC composes the letter and its marks into precomposed characters where Unicode has
		// them.
		return Normalizer.normalize(out.toString(), Normalizer.Form.NFC);
	}

	/**
	 * Unicode to betacode: lower case letters, capitals as "*" with their breathing, diaeresis and
	 * accent before the letter. Characters that are not Greek stay as they are.
	 * @param inputStr
	 * @return
	 * @throws ApplicationException
	 */
	public String transcodeFromUnicode2BetaCode(String inputStr) throws ApplicationException {
		if (inputStr == null) {
			return null;
		}
		// NFD splits precomposed letters into base letter plus combining marks, so each mark can
		// be mapped on its own.
		String in = Normalizer.normalize(inputStr, Normalizer.Form.NFD);
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < in.length()) {
			char c = in.charAt(i);
			i++;
			char lower = Character.toLowerCase(c);
			int letterIndex = GREEK_LETTERS.indexOf(lower);
			// Final and lunate sigma are not in GREEK_LETTERS, so they are mapped to s.
			if (lower == 'ς' || lower == 'ϲ') {
				letterIndex = BETACODE_LETTERS.indexOf('s');
			}
			if (letterIndex < 0) {
				int punctuationIndex = GREEK_PUNCTUATION.indexOf(c);
				// NFD turns the ano teleia into the middle dot, so the middle dot is mapped to
				// ":".
				if (c == '\u00B7') {
					punctuationIndex = 0;
				}
				out.append(punctuationIndex >= 0 ? BETACODE_PUNCTUATION.charAt(punctuationIndex) : c);
				continue;
			}
			String marks = "";
			String iotaSubscript = "";
			while (i < in.length() && GREEK_MARKS.indexOf(in.charAt(i)) >= 0) {
				char mark = BETACODE_MARKS.charAt(GREEK_MARKS.indexOf(in.charAt(i)));
				// The iota subscript always goes after the letter. Other marks go before the
				// letter for capitals and after it otherwise.
				if (mark == '|') {
					iotaSubscript = "|";
				} else {
					marks = marks + mark;
				}
				i++;
			}
			String letter = String.valueOf(BETACODE_LETTERS.charAt(letterIndex));
			// Lunate sigma is written s3. A small σ with no Greek letter after it is written s1,
			// so it comes back as medial and not as final sigma.
			if (lower == 'ϲ') {
				letter = "s3";
			} else if (lower == 'σ' && c != 'Σ' && (i >= in.length() || GREEK_LETTERS.indexOf(Character.toLowerCase(in.charAt(i))) < 0)) {
				letter = "s1";
			}
			// c differs from its lower case only for capitals, which get "*" with the marks in
			// front.
			if (c != lower) {
				out.append("*" + marks + letter + iotaSubscript);
			} else {
				out.append(letter + marks + iotaSubscript);
			}
		}
		return out.toString();
	}

	/**
	 * Buckwalter to Unicode. Characters outside the Buckwalter table stay as they are.
	 * E.g. "kataba" gives "كَتَبَ".
	 * @param inputStr
	 * @return
	 * @throws ApplicationException
	 */
	public String transcodeFromBuckwalter2Unicode(String inputStr) throws ApplicationException {
		return map(inputStr, buckwalter2Unicode);
	}

	/**
	 * Unicode to Buckwalter. Characters outside the Arabic table stay as they are.
	 * @param inputStr
	 * @return
	 * @throws ApplicationException
	 */
	public String transcodeFromUnicode2Buckwalter(String inputStr) throws ApplicationException {
		return map(inputStr, unicode2Buckwalter);
	}

	private String map(String inputStr, HashMap<Character, Character> table) {
		if (inputStr == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < inputStr.length(); i++) {
			// Characters without an entry are copied. Each char is looked up on its own, so the
			// halves of a surrogate pair pass through unchanged.
			Character c = table.get(inputStr.charAt(i));
			out.append(c != null ? c.charValue() : inputStr.charAt(i));
		}
		return out.toString();
	}
}

package de.velnevio.mpiwg.berlin.mpdl.util;

public class StringUtilEscapeChars {

  /**
   * Escapes the XML special characters of a text or an attribute value.
   */
  public static String forXML(String str) {
    if (str == null)
      return null;
    StringBuilder result = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      // All five predefined entities, so the result fits element text and attribute values in
      // either kind of quotes.
      switch (c) {
        case '&': result.append("&amp;"); break;
        case '<': result.append("&lt;"); break;
        case '>': result.append("&gt;"); break;
        case '"': result.append("&quot;"); break;
        case '\'': result.append("&apos;"); break;
        default: result.append(c);
      }
    }
    return result.toString();
  }

  /**
   * Turns &amp;, &lt; and &gt; back into entities, so that a value read by XPath can be written
   * into XML again.
   */
  public static String deresolveXmlEntities(String str) {
    if (str == null)
      return null;
    // "&" must be replaced first, or the "&" of the new "&lt;" and "&gt;" would be escaped again.
    // Quotes are left as they are.
    return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

}

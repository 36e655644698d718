package de.velnevio.mpiwg.berlin.mpdl.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

  /**
   * Loads the properties file; a file that cannot be read gives empty properties (never null).
   */
  public Properties getProperties(String fileName) {
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(fileName)) {
      properties.load(in);
    } catch (IOException e) {
      // The error is only logged; callers get empty properties and must cope with missing keys.
      System.err.println("Util: could not read properties file: " + fileName);
    }
    return properties;
  }

  public Double getSecondWithMillisecondsBetween(Date begin, Date end) {
    long millis = end.getTime() - begin.getTime();
    // e.g. 1500 ms gives 1.5; an end before begin gives a negative value.
    return new Double(millis / 1000.0);
  }

  /**
   * The first run of digits of a date string, e.g. "ca. 1565" or "1565-03-01" gives "1565";
   * null if it has none.
   */
  public String toYearStr(String dateStr) {
    if (dateStr == null)
      return null;
    // Any run of digits counts, so "12. Mai 1565" gives "12".
    Matcher matcher = Pattern.compile("\\d+").matcher(dateStr);
    return matcher.find() ? matcher.group() : null;
  }

}

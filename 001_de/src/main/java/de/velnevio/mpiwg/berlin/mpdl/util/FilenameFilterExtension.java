/*
 * Filters a directory listing by name suffix; with "xml" the suffix is ".xml", so "a.xml" passes
 * but "axml" and "a.XML" do not.
 */
package de.velnevio.mpiwg.berlin.mpdl.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that end with "." + extension.
 */
public class FilenameFilterExtension implements FilenameFilter {
  private String extension;

  public FilenameFilterExtension(String extension) {
    this.extension = "." + extension;
  }

  public boolean accept(File dir, String name) {
    return name.endsWith(extension);
  }

}

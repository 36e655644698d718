/*
 * Reads, writes and deletes local files by name through one shared instance; both save methods
 * create any missing parent folders first, and I/O failures come back as ApplicationException.
 */
package de.velnevio.mpiwg.berlin.mpdl.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;

public class FileUtil {
  private static FileUtil instance;

  public static FileUtil getInstance() {
    if (instance == null)
      instance = new FileUtil();
    return instance;
  }

  /**
   * Writes the bytes to the file, creating its parent folders.
   */
  public void saveFile(byte[] bytes, String fileName) throws ApplicationException {
    try {
      File file = new File(fileName);
      createParentDirs(file);
      // Files.write creates the file or truncates an existing one, so saving fewer bytes over a
      // longer file leaves no old tail.
      Files.write(file.toPath(), bytes);
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  public void saveInputStreamToLocalFile(InputStream inputStream, String fileName) throws ApplicationException {
    try {
      File file = new File(fileName);
      createParentDirs(file);
      try (OutputStream out = new FileOutputStream(file)) {
        // Copies until the stream ends; only the output file is closed here, so the caller still
        // owns the input stream and must close it.
        inputStream.transferTo(out);
      }
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  public byte[] readBytes(String fileName) throws ApplicationException {
    try {
      return Files.readAllBytes(new File(fileName).toPath());
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  public void deleteFile(String fileName) {
    // The boolean result of delete is not looked at, so a missing file passes silently.
    new File(fileName).delete();
  }

  private void createParentDirs(File file) {
    File parent = file.getParentFile();
    if (parent != null)
      parent.mkdirs();
  }

}

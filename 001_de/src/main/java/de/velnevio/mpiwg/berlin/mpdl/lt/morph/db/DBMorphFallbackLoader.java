/*
 * A command-line loader that builds a Berkeley DB JE fallback database from a text dump. main gets
 * the singleton and opens the environment read-write under the data directory. It then loads
 * "la.dump" into database "la.db" with DbLoad, closes the databases and the environment, and
 * prints the elapsed time. The other helpers read a single entry, count records, copy a whole
 * database into a HashMap, or write each lexicon to an XML file. Each helper dereferences
 * dbEnvMorphFallback, so initReadWrite or initReadOnly must run first.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.morph.db;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.util.DbLoad;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.app.Lexica;
import de.velnevio.mpiwg.berlin.mpdl.lt.lex.app.Lexicon;
import de.velnevio.mpiwg.berlin.mpdl.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class DBMorphFallbackLoader {
  /**
   * Created lazily by getInstance. main calls getInstance and then uses this field directly.
   */
  private static DBMorphFallbackLoader instance;

  private static String MPDL_DATA_DIR = MpdlConstants.MPDL_DATA_DIR;
  /**
   * Directory that holds the dump and XML files.
   */
  private static String DATA_FILES_DIR_FALLBACK = MPDL_DATA_DIR + "/dataFiles/donatus-fallback";
  /**
   * Directory of the Berkeley DB environment. initReadWrite creates it if it is absent.
   */
  private static String DB_DIR_FALLBACK = MPDL_DATA_DIR + "/dataBerkeleyDB/donatus-fallback";

  /**
   * Set by initReadWrite or initReadOnly; every other instance method dereferences it.
   */
  private DbEnvMorphFallback dbEnvMorphFallback;

  /**
   * Set by beginOperation and endOperation, and used by main to report the run time.
   */
  private Date beginOfOperation;
  private Date endOfOperation;

  /*
   * Singleton
   */
  public static DBMorphFallbackLoader getInstance() throws ApplicationException {
    if (instance == null) {
      instance = new DBMorphFallbackLoader();
    }
    return instance;
  }

  public static void main(String[] args) throws ApplicationException {
    getInstance();
    // Started before the environment opens, so the reported time covers opening, loading and
    // closing.
    instance.beginOperation();
    System.out.print("Start ...");

    instance.initReadWrite();
    instance.loadFallbackDbDumpsToDb();
    instance.end();

    instance.endOperation();
    // The elapsed time between the two timestamps, printed in seconds.
    Double elapsedTime = new Util().getSecondWithMillisecondsBetween(instance.beginOfOperation,
        instance.endOfOperation);
    System.out.println("End.");
    System.out.println("Needed time: " + elapsedTime + " seconds");
  }

  private void initReadWrite() throws ApplicationException {
    this.dbEnvMorphFallback = new DbEnvMorphFallback();
    dbEnvMorphFallback.setDataDir(DB_DIR_FALLBACK);
    // Makes the directory, and any missing parents, before the environment is opened on it; an
    // existing directory is left as it is.
    new File(DB_DIR_FALLBACK).mkdirs();
    dbEnvMorphFallback.initReadWrite();
  }

  private void initReadOnly() throws ApplicationException {
    this.dbEnvMorphFallback = new DbEnvMorphFallback();
    dbEnvMorphFallback.setDataDir(DB_DIR_FALLBACK);
    dbEnvMorphFallback.initReadOnly();
    // Opens only the "la" database for reading.
    dbEnvMorphFallback.openDatabase("la");
  }

  private void loadFallbackDbDumpsToDb() throws ApplicationException {
    // Example: loads DATA_FILES_DIR_FALLBACK/la.dump into la.db; this is the only dump main loads.
    loadDbDumpToDb("la");
  }

  /**
   * Loads the dump file of the given name into the database "<name>.db", which openDatabase(name)
   * opens.
   */
  private void loadDbDumpToDb(String name) throws ApplicationException {
    // Example: name "la" reads DATA_FILES_DIR_FALLBACK + "/la.dump" into the database "la.db".
    String dumpFileName = DATA_FILES_DIR_FALLBACK + "/" + name + ".dump";
    String dbName = name + ".db";
    BufferedReader bufferedReader;
    try {
      bufferedReader = new BufferedReader(new FileReader(dumpFileName));
      // DbLoad reads the dump text through the reader and writes the records into dbName within
      // this environment.
      DbLoad loader = new DbLoad();
      loader.setEnv(dbEnvMorphFallback.getEnv());
      loader.setDbName(dbName);
      loader.setInputReader(bufferedReader);
      // Tells DbLoad to skip configuration lines in the dump header that it does not recognize,
      // rather than fail.
      loader.setIgnoreUnknownConfig(true);
      loader.load();
      bufferedReader.close();
    } catch (FileNotFoundException e) {
      throw new ApplicationException(e);
    } catch (IOException e) {
      throw new ApplicationException(e);
    } catch (DatabaseException e) {
      throw new ApplicationException(e);
    }
  }

  private void readSampleData() throws ApplicationException {
    try {
      dbEnvMorphFallback.getEnv().getDatabaseNames();
      // Each lookup goes through readEntry, so a key that is not found prints as "null".
      String autenriethEntry = readEntry("autenrieth", "au)to/s");
      String lsEntry = readEntry("ls", "laudabilis");
      String lsjEntry = readEntry("lsjUnicode", "ἄδρεπτος");
      String salmoneEntry = readEntry("salmoneUnicode", "ءرش");
      System.out.println("Autenrieth: autos: " + autenriethEntry);
      System.out.println("Lewis & Short: Laudabilis: " + lsEntry);
      System.out.println("LSJ: ἄδρεπτος: " + lsjEntry);
      System.out.println("Salmone: طب: " + salmoneEntry);
    } catch (DatabaseException e) {
      throw new ApplicationException(e);
    }
  }

  private void end() throws ApplicationException {
    // Databases are closed before the environment, because JE requires open databases to be closed
    // first.
    dbEnvMorphFallback.closeDatabase("la");
    dbEnvMorphFallback.closeDatabase("laDump");
    dbEnvMorphFallback.close();
  }

  /**
   * Encodes formName as UTF-8 and looks up that exact key with a cursor. Returns the value decoded
   * as UTF-8, or null if the key is absent.
   */
  private String readEntry(String lexiconName, String formName) throws ApplicationException {
    String retString = null;
    try {
      String keyStr = formName;
      DatabaseEntry dbEntryKey = new DatabaseEntry(keyStr.getBytes("utf-8"));
      Database lexDB = dbEnvMorphFallback.getDB(lexiconName);
      Cursor cursor = lexDB.openCursor(null, null);
      DatabaseEntry foundValue = new DatabaseEntry();
      // getSearchKey matches the whole key exactly, not by prefix, and fills foundValue only on
      // SUCCESS.
      OperationStatus operationStatus = cursor.getSearchKey(dbEntryKey, foundValue, LockMode.DEFAULT);
      if (operationStatus == OperationStatus.SUCCESS) {
        byte[] foundValueBytes = foundValue.getData();
        retString = new String(foundValueBytes, "utf-8");
      }
      cursor.close();
    } catch (DatabaseException e) {
      throw new ApplicationException(e);
    } catch (UnsupportedEncodingException e) {
      throw new ApplicationException(e);
    }
    return retString;
  }

  private void printSizeOfAllLexiconsTemp() throws ApplicationException {
    // Reports the counts for the single lexicon "lsj".
    String lexiconName = "lsj";
    int[] sizes = getSizes(lexiconName);
    System.out.println(lexiconName + ": " + sizes[0] + " records (" + sizes[1]
        + " of them are not xml valid)");
  }

  private void printSizeOfAllLexicons() throws ApplicationException {
    ArrayList<Lexicon> lexicons = Lexica.getInstance().getLexicons();
    for (int i = 0; i < lexicons.size(); i++) {
      Lexicon lexicon = lexicons.get(i);
      String lexiconName = lexicon.getName();
      int[] sizes = getSizes(lexiconName);
      System.out.println(lexiconName + ": " + sizes[0] + " records (" + sizes[1]
          + " of them are not xml valid)");
    }
  }

  /**
   * Opens the named database and walks every record from getFirst through getNext, adding one per
   * record. Returns a two-element array: index 0 is the record count, index 1 is the value of
   * sizeXmlNotValidEntries.
   */
  private int[] getSizes(String lexiconName) throws ApplicationException {
    int size = 0;
    int sizeXmlNotValidEntries = 0;
    try {
      dbEnvMorphFallback.openDatabase(lexiconName);
      Database lexDB = dbEnvMorphFallback.getDB(lexiconName);
      Cursor cursor = lexDB.openCursor(null, null);
      DatabaseEntry dbEntryKey = new DatabaseEntry();
      DatabaseEntry dbEntryValue = new DatabaseEntry();
      OperationStatus operationStatus = cursor.getFirst(dbEntryKey, dbEntryValue, LockMode.DEFAULT);
      while (operationStatus == OperationStatus.SUCCESS) {
        byte[] dbEntryKeyBytes = dbEntryKey.getData();
        String dbEntryKeyStr = new String(dbEntryKeyBytes, "utf-8");
        byte[] dbEntryValueBytes = dbEntryValue.getData();
        String dbEntryValueStr = new String(dbEntryValueBytes, "utf-8");
        // Every value must contain both tags. If either is missing, indexOf returns -1 and
        // substring throws.
        int begin = dbEntryValueStr.indexOf("<repaired-entry>");
        int end = dbEntryValueStr.indexOf("</repaired-entry>");
        // Example: "x<repaired-entry>y</repaired-entry>z" becomes
        // "<repaired-entry>y</repaired-entry>".
        dbEntryValueStr = dbEntryValueStr.substring(begin, end) + "</repaired-entry>";

        size++;
        operationStatus = cursor.getNext(dbEntryKey, dbEntryValue, LockMode.DEFAULT);
      }
      cursor.close();
    } catch (DatabaseException e) {
      throw new ApplicationException(e);
    } catch (UnsupportedEncodingException e) {
      throw new ApplicationException(e);
    }
    // sizes[0] is the record count; sizes[1] holds sizeXmlNotValidEntries.
    int[] sizes = new int[2];
    sizes[0] = size;
    sizes[1] = sizeXmlNotValidEntries;
    return sizes;
  }

  /**
   * Copies every record of the named database into a map keyed by the UTF-8 decoded key. Records
   * with empty keys are skipped. A later record with an equal decoded key replaces the earlier one
   * in the map.
   */
  private HashMap<String, DatabaseEntry> getWholeLexiconHashMap(String lexiconName)
      throws ApplicationException {
    HashMap<String, DatabaseEntry> lexHashMap = new HashMap<String, DatabaseEntry>();
    try {
      dbEnvMorphFallback.openDatabase(lexiconName);
      Database lexDB = dbEnvMorphFallback.getDB(lexiconName);
      Cursor cursor = lexDB.openCursor(null, null);
      DatabaseEntry dbEntryKey = new DatabaseEntry();
      DatabaseEntry dbEntryValue = new DatabaseEntry();
      OperationStatus operationStatus = cursor.getFirst(dbEntryKey, dbEntryValue, LockMode.DEFAULT);
      while (operationStatus == OperationStatus.SUCCESS) {
        int size = dbEntryKey.getSize();
        if (size > 0) {
          byte[] dbEntryKeyBytes = dbEntryKey.getData();
          String dbEntryKeyStr = new String(dbEntryKeyBytes, "utf-8");
          // A new DatabaseEntry is made for each record because the cursor refills the same
          // dbEntryValue object on every step.
          DatabaseEntry newDbEntryValue = new DatabaseEntry(dbEntryValue.getData());
          lexHashMap.put(dbEntryKeyStr, newDbEntryValue);
        }
        operationStatus = cursor.getNext(dbEntryKey, dbEntryValue, LockMode.DEFAULT);
      }
      cursor.close();
    } catch (DatabaseException e) {
      throw new ApplicationException(e);
    } catch (UnsupportedEncodingException e) {
      throw new ApplicationException(e);
    }
    return lexHashMap;
  }

  /**
   * Writes one XML file per lexicon in Lexica, named after the lexicon. Each file has a name, a
   * description and one entry per record, and entries follow HashMap iteration order rather than
   * key order.
   */
  private void writeLexiconsToFiles() throws ApplicationException {
    BufferedReader in = null;
    BufferedOutputStream out = null;
    try {
      ArrayList<Lexicon> lexicons = Lexica.getInstance().getLexicons();
      for (int i = 0; i < lexicons.size(); i++) {
        Lexicon lexicon = lexicons.get(i);
        String lexiconName = lexicon.getName();
        HashMap<String, DatabaseEntry> lexHashMap = getWholeLexiconHashMap(lexiconName);
        Iterator<String> lexDumpIter = lexHashMap.keySet().iterator();
        File outputFile = new File(DATA_FILES_DIR_FALLBACK + "/" + lexiconName + ".xml");
        out = new BufferedOutputStream(new FileOutputStream(outputFile));
        write("<lexicon>\n", out);
        write("<name>" + lexiconName + "</name>\n", out);
        write("<description>" + lexicon.getDescription() + "</description>\n", out);
        write("<entries>\n", out);
        while (lexDumpIter.hasNext()) {
          write("<entry>\n", out);
          String lexKeyStr = lexDumpIter.next();
          write("<form>" + lexKeyStr + "</form>\n", out);
          DatabaseEntry lexValue = lexHashMap.get(lexKeyStr);
          byte[] lexValueBytes = lexValue.getData();
          // The stored value bytes are written as they are, without re-encoding.
          write(lexValueBytes, out);
          write("</entry>\n", out);
        }
        write("</entries>\n", out);
        write("</lexicon>\n", out);
        // closed before the next lexicon's file is opened; finally closes it if a write fails
        out.close();
      }
    } catch (FileNotFoundException e) {
      throw new ApplicationException(e);
    } catch (IOException e) {
      throw new ApplicationException(e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /************************************************
   * 
   * Convenience Methods
   * 
   ************************************************/

  private void write(byte[] inputBytes, BufferedOutputStream out) throws ApplicationException {
    try {
      out.write(inputBytes, 0, inputBytes.length);
      out.flush();
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  /**
   * Same as the byte overload, after encoding the string as UTF-8.
   */
  private void write(String outStr, BufferedOutputStream out) throws ApplicationException {
    try {
      byte[] bytes = outStr.getBytes("utf-8");
      out.write(bytes, 0, bytes.length);
      out.flush();
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  /**
   * Marks the start of the run for the elapsed-time report in main.
   */
  private void beginOperation() {
    this.beginOfOperation = new Date();
  }

  /**
   * Marks the end of the run; main reads it straight after this call.
   */
  private void endOperation() {
    this.endOfOperation = new Date();
  }

}

/*
 * Wraps a Berkeley DB JE environment holding any number of databases, each kept in a map under the
 * plain name and stored as name plus ".db". Callers first set the directory, then choose
 * initReadOnly or initReadWrite, then open each database by name and fetch it with getDB.
 * closeDatabase closes a single handle, and close shuts only the environment, so databases are
 * closed one by one beforehand.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.morph.db;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;

import java.io.File;
import java.util.HashMap;

public class DbEnvMorphFallback    
{
    // Object to hold the databases
    private String dataDir;
    private File envPath;
    private Environment env;
    private EnvironmentConfig envConfig;
    private DatabaseConfig dbConfig;
    /**
     * Map from plain name to handle. Entries stay after closeDatabase, so getDB can still return
     * the closed handle.
     */
    private HashMap<String, Database> dbs = new HashMap<String, Database>();
    
    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Uses default configurations and does not set allowCreate or transactional, so the
     * environment and each database must already exist under dataDir.
     */
    public void initReadOnly() throws ApplicationException {
        try {
            // open an environment
            envConfig = new EnvironmentConfig();
            dbConfig = new DatabaseConfig();
            envPath = new File(dataDir);
            env = new Environment(envPath, envConfig);       
                
        } catch (DatabaseException e) {
            throw new ApplicationException(e);            
        }
    }
    
    /**
     * Writable and transactional, and it creates the environment and any missing database on open.
     */
    public void initReadWrite() throws ApplicationException {
        try {
            // open an environment
            envConfig = new EnvironmentConfig();
            dbConfig = new DatabaseConfig();
            envConfig.setReadOnly(false);
            dbConfig.setReadOnly(false);
            envConfig.setAllowCreate(true);
            dbConfig.setAllowCreate(true);
            envConfig.setTransactional(true);
            dbConfig.setTransactional(true);
            
            envPath = new File(dataDir);
            env = new Environment(envPath, envConfig);       
            
        } catch (DatabaseException e) {
            throw new ApplicationException(e);            
        }
    }    
    
    public void openDatabase(String name) throws ApplicationException {
        try {
            // open a database
            Database db = env.openDatabase(null, name + ".db", dbConfig);
            dbs.put(name, db);
            
        } catch (DatabaseException e) {
            throw new ApplicationException(e);           
        }       
    }

    /**
     * An unknown name is a no-op. A closed handle is not removed from the map.
     */
    public void closeDatabase(String name) throws ApplicationException {
        try {
            // close a database
            if (dbs != null) {
                Database db = dbs.get(name);
                if (db != null) {
                    db.close();
                }                
            }        
        } catch (DatabaseException e) {
            throw new ApplicationException(e);           
        }       
    }
    
    public Environment getEnv() {
        return env;
    }
        
    /**
     * Returns null for a name that was never opened.
     */
    public Database getDB(String name) {     
        return dbs.get(name);
    }

    /**
     * Closes only the environment; database handles are closed separately through closeDatabase.
     */
    public void close()  throws ApplicationException{
        // Close a environment
        if (env != null) {
            try {
                // close environment
                if (env != null) {
                    env.close();
                }
            } catch (DatabaseException e) {
                throw new ApplicationException(e);           
            }
        }
    }

}

/*
 * Wraps a Berkeley DB JE environment holding supplement databases, opened by name and stored as
 * name plus ".db". After setDataDir, either initReadOnly (default configurations, no creation) or
 * initReadWrite (writable, transactional, creating) opens the environment. openDatabase skips
 * names already open, and closeDatabase closes a handle and drops it from the map, so a name can
 * be opened again after it was closed. close shuts only the environment, so open supplements are
 * closed beforehand.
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

public class DbEnvMorphSup  
{
    // Object to hold the databases
    private String dataDir;
    private File envPath;
    private Environment env;
    private EnvironmentConfig envConfig;
    private DatabaseConfig dbConfig;
    /**
     * Holds only handles that are currently open, keyed by the plain supplement name.
     */
    private HashMap<String, Database> morphSupDBs = new HashMap<String, Database>();
    
    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }
    
    /**
     * Default configurations without allowCreate, so the environment and the supplement databases
     * must already exist in dataDir.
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
     * Writable and transactional, and it creates the environment and any missing supplement
     * database.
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

    public void openDatabase(String morphSupName) throws ApplicationException {
        try {
            // open a morph supplement database
        	Database openMorphSupDB = morphSupDBs.get(morphSupName);
        	// A repeated open of the same name keeps the existing handle, for example a second
        	// openDatabase("la") does nothing.
        	if (openMorphSupDB == null) {
        		// The stored name gets ".db" appended, so "la" is kept as "la.db".
        		Database morphSupDB = env.openDatabase(null, morphSupName + ".db", dbConfig);
        		morphSupDBs.put(morphSupName, morphSupDB);
        	}
            
        } catch (DatabaseException e) {
            throw new ApplicationException(e);           
        }       
    }

    public void closeDatabase(String morphSupName) throws ApplicationException {
        try {
            // close a morph supplement database
            if (morphSupDBs != null) {
                // An unknown or already closed name is a no-op.
                Database morphSupDB = morphSupDBs.get(morphSupName);
                if (morphSupDB != null) {
                    morphSupDB.close();
                    // the closed handle leaves the map, so that openDatabase opens the name again
                    morphSupDBs.remove(morphSupName);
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
     * Returns null for a supplement that is not open.
     */
    public Database getMorphSupDB(String morphSupName) {     
        return morphSupDBs.get(morphSupName);
    }

    /**
     * Closes the environment only; supplement databases still in the map are not closed here.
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

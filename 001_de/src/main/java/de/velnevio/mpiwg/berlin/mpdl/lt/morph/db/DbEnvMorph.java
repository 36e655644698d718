/*
 * Wraps one writable, transactional Berkeley DB JE environment that holds two databases, "LemmaDB"
 * and "FormDB". Calls run in the order setDataDir, init, openDatabases. removeDatabases closes and
 * drops both databases, and close closes the databases before the environment. Both databases
 * share one configuration that allows sorted duplicates, so one key can hold several entries.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.morph.db;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;

import java.io.File;

public class DbEnvMorph  
{
    // Object to hold the databases
    private String dataDir;
    private File envPath;
    private Environment env;
    private EnvironmentConfig envConfig;
    private DatabaseConfig dbConfig;
    
    private Database lemmaDB;
    private Database formDB;
    
    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }
    
    /**
     * Needs setDataDir first, because new File(null) throws a NullPointerException. allowCreate
     * lets the environment files be created in that directory when they do not exist yet.
     */
    public void init() throws ApplicationException {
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
            
            // Only the database configuration gets this, so a key in LemmaDB or FormDB can hold
            // several data entries, kept in sorted order.
            dbConfig.setSortedDuplicates(true);
            envPath = new File(dataDir);
            env = new Environment(envPath, envConfig);       
            
        } catch (DatabaseException e) {
            throw new ApplicationException(e);            
        }
    }

    public void openDatabases() throws ApplicationException {
        try {
            // open databases
            lemmaDB = env.openDatabase(null, "LemmaDB", dbConfig);
            formDB = env.openDatabase(null, "FormDB", dbConfig);
            
        } catch (DatabaseException e) {
            throw new ApplicationException(e);           
        }       
    }

    public void removeDatabases() throws ApplicationException {
        try {
            // close databases
            if (formDB != null) {
                formDB.close();
            }
            if (lemmaDB != null) {
                lemmaDB.close();
            }
            env.removeDatabase(null, "LemmaDB");
            env.removeDatabase(null, "FormDB");
            
            // Nulling the handles keeps close() from closing them a second time.
            formDB = null;
            lemmaDB = null;
            
        } catch (DatabaseException e) {
            throw new ApplicationException(e);           
        }       
    }
    
    public Environment getEnv() {
        return env;
    }
    
    public Database getLemmaDB() {
        return lemmaDB;
    }
    
    public Database getFormDB() {
        return formDB;
    }

    /**
     * Database handles are closed before the environment, as Berkeley DB requires. The fields keep
     * their closed handles afterwards.
     */
    public void close()  throws ApplicationException{
        // Close a environment
        if (env != null) {
            try {
                // close databases
                if (formDB != null) {
                    formDB.close();
                }
                if (lemmaDB != null) {
                    lemmaDB.close();
                }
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

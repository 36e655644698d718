/*
 * Opens a Berkeley DB JE environment in DonatusConstants.BERKELEY_DB_DIR holding two databases,
 * LemmaDB and VariantDB, and hands them out through getters. setup must run first; until then the
 * getters return null. close releases the databases before the environment, and removeDatabases
 * deletes both databases while leaving the environment open.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import java.io.File;

public class DonatusBerkeleyDbEnv {

    private File envPath;
    
    private Environment env;
 
    private Database lemmaDb;

    private Database variantDb;

   /**
    * The same flag drives both configs: read-only means nothing is created and there are no
    * transactions, while writable means missing databases are created and access is transactional.
    */
   public void setup(boolean readOnly) throws DatabaseException {

		EnvironmentConfig envConfig = new EnvironmentConfig();
		
		DatabaseConfig dbConfig = new DatabaseConfig();

        envConfig.setReadOnly(readOnly);
        dbConfig.setReadOnly(readOnly);
        envConfig.setAllowCreate(!readOnly);
        dbConfig.setAllowCreate(!readOnly);
        envConfig.setTransactional(!readOnly);
        dbConfig.setTransactional(!readOnly);

        envPath = new File (DonatusConstants.BERKELEY_DB_DIR);
        // The directory chain is created when it does not exist, in read-only mode as well.
        envPath.mkdirs();
        env = new Environment(envPath, envConfig);

   		try {
   			lemmaDb = 		env.openDatabase(null, "LemmaDB", 			dbConfig);
   			variantDb = 	env.openDatabase(null, "VariantDB",			dbConfig);
   		} catch (DatabaseException e) {
   			// e.g. a database absent in read-only mode: what is open is closed again
   			close();
   			throw e;
   		}
   	}

   	/**
   	 * Needs a prior setup; the handles are closed first because JE cannot remove a database that
   	 * still has open handles. Any error is printed, not thrown.
   	 */
   	public void removeDatabases() {
   		try {
   			lemmaDb.close();
   			variantDb.close();    			        		
   			env.removeDatabase(null, "LemmaDB");
   			env.removeDatabase(null, "VariantDB");
   		} catch (DatabaseException e) {
   			e.printStackTrace();
   		}
    }
    
    public Environment getEnv() {
    	return env;
    }
    
    public Database getLemmaDB() {
    	return lemmaDb;
    }

    public Database getVariantDB() {
    	return variantDb;
    }
    
    /**
     * A database that was not opened is skipped. The databases are closed before the environment
     * that owns them.
     */
    public void close() {
    	// With no environment, setup never got that far, so there is nothing to close.
    	if (env != null) {
    		try {
    			if (lemmaDb != null)
    				lemmaDb.close();
    			if (variantDb != null)
    				variantDb.close();    			        		
    			env.close();    			
    		} catch (DatabaseException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
}

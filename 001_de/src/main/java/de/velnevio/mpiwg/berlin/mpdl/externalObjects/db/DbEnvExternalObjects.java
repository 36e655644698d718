/*
 * Opens a Berkeley DB Java Edition environment in a data directory, and inside it two named
 * databases, ElementDB and ObjectDB, which callers reach through the getters. Calls must run in
 * the order setDataDir, init, then openDatabases, because init builds both the environment and the
 * shared database configuration that openDatabases uses. removeDatabases closes and drops both
 * databases, and close shuts the databases before the environment. Every DatabaseException is
 * rethrown as ApplicationException.
 */
package de.velnevio.mpiwg.berlin.mpdl.externalObjects.db;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;

import java.io.File;

public class DbEnvExternalObjects {
	
	private String dataDir;
	private File envPath;
	private Environment env;
	private EnvironmentConfig envConfig;
	private DatabaseConfig dbConfig;
	private Database elementDB;
	private Database objectDB;
	
	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}
	
	public void init() throws ApplicationException {
		
		try {
			
			envConfig = new EnvironmentConfig();
			dbConfig = new DatabaseConfig();
			
			envConfig.setReadOnly(false);
			dbConfig.setReadOnly(false);
			
			envConfig.setAllowCreate(true);
			dbConfig.setAllowCreate(true);
			
			envConfig.setTransactional(true);
			dbConfig.setTransactional(true);
			
			// Sorted duplicates let one key hold several records.
			dbConfig.setSortedDuplicates(true);
			
			envPath = new File(this.dataDir);
			// The Environment constructor needs an existing directory; a directory that is already
			// there is left as is.
			envPath.mkdirs();
			env = new Environment(envPath, envConfig);
			
		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		}
	}
	
	public void openDatabases() throws ApplicationException {
		
		try {
			elementDB = env.openDatabase(null, "ElementDB", dbConfig);
			objectDB = env.openDatabase(null, "ObjectDB", dbConfig);
			
		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		}
	}
	
	public void removeDatabases() throws ApplicationException {
		
		try {
			// Open handles are closed first because the environment refuses to remove a database
			// that is still open.
			if (objectDB!=null) {
				objectDB.close();
			}
			if (elementDB!=null) {
				elementDB.close();
			}
			
			env.removeDatabase(null, "ElementDB");
			env.removeDatabase(null, "ObjectDB");
			
			// The handles are cleared so that a later close() skips the ones already closed.
			objectDB=null;
			elementDB=null;
			
		} catch (DatabaseException e) {
			throw new ApplicationException(e);
		}	
	}
	
	public Environment getEnv(){
		return this.env;
	}
	
	public Database getElementDB() {
		return elementDB;
	}
	
	public Database getObjectDB() {
		return objectDB;
	}
	
	public void close() throws ApplicationException {
		
		if (env != null) {
			try {
				// Close the databases first
				if (objectDB!=null) {
					objectDB.close();
				}
				if (elementDB!=null) {
					elementDB.close();
				}
				// Close the environment
				if (env!=null) {
					env.close();
				}
			} catch (DatabaseException e) {
				throw new ApplicationException(e);
			}
		}
	}
}

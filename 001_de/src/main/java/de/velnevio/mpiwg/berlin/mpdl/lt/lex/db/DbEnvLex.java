/*
 * Wraps a Berkeley DB JE environment in one data directory and keeps the lexicon databases opened
 * in it, one per lexicon name. Callers set the directory and call one of the two init methods to
 * create the environment. They then open databases by name and fetch them with getLexiconDB.
 * Databases are closed one by one before the environment itself is closed.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.lex.db;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;

import java.io.File;
import java.util.HashMap;

public class DbEnvLex {
   
	private String dataDir;
	private File envPath;
	private Environment env;
	private EnvironmentConfig envConfig;  
	private DatabaseConfig dbConfig;
	/**
	 * Cache of opened databases keyed by lexicon name; closeDatabase closes a handle but leaves
	 * its entry here.
	 */
	private HashMap<String, Database> lexiconDBs = new HashMap();
	
	public void setDataDir(String dataDir){
		this.dataDir = dataDir;
	}
	
	
    /**
     * Opens the environment with default EnvironmentConfig and DatabaseConfig. Unlike
     * initReadWrite, nothing here allows creation or transactions, so the directory must already
     * hold the environment. setDataDir must be called first.
     */
    public void initReadOnly() throws ApplicationException {
       try{
    		 
	    	  envConfig = new EnvironmentConfig();
	    	  dbConfig = new DatabaseConfig();
	    	 
	    	  envPath = new File(dataDir);
	     	  env = new Environment(envPath, envConfig);
       }catch(DatabaseException dbe){
    	   throw new ApplicationException(dbe);       	 
       }  	  
    }
    
    
    public void initReadWrite() throws ApplicationException {
       try{    		 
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
      }catch(DatabaseException dbe){
   	   throw new ApplicationException(dbe);       	 
      }
      
    }
    
    
    /**
     * Requires an init method to have run so that env is set. A name already in the cache is not
     * opened again; otherwise the file lexiconName + ".db" is opened with the shared dbConfig,
     * e.g. "ls" opens ls.db.
     */
    public void openDatabase(String lexiconName) throws ApplicationException{
    	try{
    			Database lexDB = lexiconDBs.get(lexiconName);
    			if(lexDB == null){
    				Database lexiconDB = env.openDatabase(null, lexiconName + ".db", dbConfig);
    		   		lexiconDBs.put(lexiconName, lexiconDB);
    		   	}
    	}catch(DatabaseException dbe){
      	   throw new ApplicationException(dbe);       	 
      } 	
    }

    public void closeDatabase(String lexiconName) throws ApplicationException{
    	try{
    			if(lexiconDBs != null){
    				Database lexiconDB = lexiconDBs.get(lexiconName);
		   			if(lexiconDB != null){
		   				lexiconDB.close();  
		   			}			
    			}
    	}catch(DatabaseException dbe){
      	   throw new ApplicationException(dbe);       	 
      } 	
    }

    public Environment getEnv() {
		return env;
	}
    
    
    public Database getLexiconDB(String lexiconName) {
		return lexiconDBs.get(lexiconName);
	}


    /**
     * Closes only the environment; the databases are to be closed first with closeDatabase, as
     * LexHandler.end does.
     */
    public void close() throws ApplicationException {
    	if(env != null){
		    try {
		    	   if(env != null){
		    	    env.close();
		    	   }       		   
			  } catch (DatabaseException dbe){
				  throw new ApplicationException(dbe);       	 
			  }   	
    	}
    }


    
}

/*
 * Holds process-wide settings as static fields, set once when the class loads. The paths come from
 * the exist.home system property, and the host, port, account and identifier values are read from
 * mpdl-system.properties under that directory. Fields initialize in source order, so EXIST_HOME
 * must come before the file name, and the file name before the properties load that every later
 * lookup reads.
 */
package de.velnevio.mpiwg.berlin.mpdl.general;

import de.velnevio.mpiwg.berlin.mpdl.util.Util;

import java.util.Properties;

public class MpdlConstants {

	/**
	 * If exist.home is unset, this field is null, and string concatenation then turns each path
	 * below into one that starts with "null".
	 */
	public static String EXIST_HOME = System.getProperty("exist.home");
	public static String MPDL_SYSTEM_PROPERTIES_FILENAME =  EXIST_HOME + "/mpdl/extensions/mpdl-modules/mpdl-system.properties";
	public static Properties MPDL_SYSTEM_PROPERTIES = new Util().getProperties(MPDL_SYSTEM_PROPERTIES_FILENAME);
	
	public static String MPDL_PROJECT_NAME = "mpdl";	
	public static String TYPE_STATIC = "static";
	public static String TYPE_DYNAMIC = "dynamic";
		
	public static String MPDL_EXIST_DATA_DIR = EXIST_HOME + "/webapp/WEB-INF/dataMpdl";
	
	public static String MPDL_FULL_EXIST_HOST_NAME = MPDL_SYSTEM_PROPERTIES.getProperty("exist.fullHostname");
	public static String MPDL_EXIST_HOST_NAME = MPDL_SYSTEM_PROPERTIES.getProperty("exist.hostname");
	/**
	 * If exist.port is missing, getProperty returns null and new Integer fails with
	 * NumberFormatException, so the class fails to initialize; escidoc.port behaves the same way.
	 */
	public static int MPDL_EXIST_PORT = new Integer(MPDL_SYSTEM_PROPERTIES.getProperty("exist.port"));
	public static String MPDL_EXIST_ADMIN_USER_NAME = MPDL_SYSTEM_PROPERTIES.getProperty("exist.adminUserName");
	public static String MPDL_EXIST_ADMIN_USER_PW = MPDL_SYSTEM_PROPERTIES.getProperty("exist.adminUserPW");
	public static String MPDL_ECHO_RELAXNG_PATH = MPDL_SYSTEM_PROPERTIES.getProperty("exist.echoRelaxNGPath");
	public static String MPDL_TEILITE_RELAXNG_PATH = MPDL_SYSTEM_PROPERTIES.getProperty("exist.teiRelaxNGPath");
	public static String MPDL_DIGILIB_TEXTER_URL = MPDL_SYSTEM_PROPERTIES.getProperty("digilib.texterUrl");
	
	public static String MPDL_ESCIDOC_HOST_NAME = MPDL_SYSTEM_PROPERTIES.getProperty("escidoc.hostname");
	public static int MPDL_ESCIDOC_PORT = new Integer(MPDL_SYSTEM_PROPERTIES.getProperty("escidoc.port"));
	public static String MPDL_ESCIDOC_OUM_ID = MPDL_SYSTEM_PROPERTIES.getProperty("escidoc.oumId");
	public static String MPDL_ESCIDOC_CMM_ID = MPDL_SYSTEM_PROPERTIES.getProperty("escidoc.cmmId");
	public static String MPDL_ESCIDOC_CONTEXT_ID = MPDL_SYSTEM_PROPERTIES.getProperty("escidoc.contextId");
	public static String MPDL_ESCIDOC_ARCHIMEDES_CONTAINER_ID = MPDL_SYSTEM_PROPERTIES.getProperty("escidoc.archimedesContainerId");
	public static String MPDL_ESCIDOC_ECHO_CONTAINER_ID = MPDL_SYSTEM_PROPERTIES.getProperty("escidoc.echoContainerId");
	public static String MPDL_ESCIDOC_ADMIN_USER_NAME = MPDL_SYSTEM_PROPERTIES.getProperty("escidoc.adminUserName");
	public static String MPDL_ESCIDOC_ADMIN_USER_PW = MPDL_SYSTEM_PROPERTIES.getProperty("escidoc.adminUserPW");
		
	public static String DEFAULT_LANGUAGE = "en";
	/**
	 * size of string morphology cache
	 */
	public static int MORPHOLOGY_CACHE_SIZE = 1000000;
	/**
	 * All three directories point to the same data directory under EXIST_HOME; for example,
	 * exist.home "/opt/exist" gives "/opt/exist/webapp/WEB-INF/dataMpdl".
	 */
	public static String MPDL_DATA_DIR = MPDL_EXIST_DATA_DIR;
	public static String MPDL_DOC_DIR = MPDL_EXIST_DATA_DIR;
	public static String MPDL_TEST_DATA_DIR = MPDL_EXIST_DATA_DIR;	

}

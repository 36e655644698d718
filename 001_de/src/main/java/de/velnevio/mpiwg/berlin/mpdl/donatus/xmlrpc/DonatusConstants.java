package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

public class DonatusConstants {

	public static String DEFAULT_LANGUAGE = "en";

	public static String SERVER_NAME = "archimedes.fas.harvard.edu";
	public static int PORT = 80;
	public static String URI_RPC_CALL = "/cgi-bin/donatus-rpc";

	/**
	 * Read once at class load from the exist.home system property. If the property is unset, the
	 * path starts with "null".
	 */
	public static String BERKELEY_DB_DIR = System.getProperty("exist.home") + "/webapp/WEB-INF/data/berkeleyDB";

	public static String TYPE_DONATUS = "donatus";
	public static String TYPE_SNOWBALL = "snowball";

}

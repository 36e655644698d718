/*
 * Holds shared Donatus settings: the RPC host, port and path, the Berkeley DB directory, and the
 * two type labels for lemmas and variants.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;

public class DonatusConstants {

	public static String DEFAULT_LANGUAGE = "en";

	public static String SERVER_NAME = MpdlConstants.MPDL_SYSTEM_PROPERTIES.getProperty("donatus.hostname");
	/**
	 * Read when the class loads; a missing or non-numeric "donatus.port" value throws there and
	 * fails class initialization.
	 */
	public static int PORT = new Integer(MpdlConstants.MPDL_SYSTEM_PROPERTIES.getProperty("donatus.port"));
	public static String URI_RPC_CALL = "/cgi-bin/donatus-rpc";

	/**
	 * If the "exist.home" system property is unset, the path begins with the text "null".
	 */
	public static String BERKELEY_DB_DIR = System.getProperty("exist.home") + "/webapp/WEB-INF/data/berkeleyDB";

	public static String TYPE_DONATUS = "donatus";
	public static String TYPE_SNOWBALL = "snowball";

}

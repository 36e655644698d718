package de.velnevio.mpiwg.berlin.mpdl.xmlrpc;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.util.FileUtil;

import java.net.URL;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Stores and removes documents in the running eXist through its XML-RPC interface
 * (/mpdl/xmlrpc on exist.hostname and exist.port), as exist.adminUserName. A document's eXist id
 * (e.g. /echo/la/Benedetti_1585.xml) names it below the collection /db/mpdl/documents/standard.
 */
public class MpdlXmlRpcDocHandler {
	/**
	 * Ids are appended as they are, so each must begin with "/".
	 */
	private static String DOCUMENTS_COLLECTION = "/db/mpdl/documents/standard";
	private static MpdlXmlRpcDocHandler instance;

	public static MpdlXmlRpcDocHandler getInstance() throws ApplicationException {
		if (instance == null)
			instance = new MpdlXmlRpcDocHandler();
		return instance;
	}

	/**
	 * Stores the local file as the document of the eXist id, creating its collection; an existing
	 * document is replaced.
	 */
	public void saveDocumentFile(String localFileName, String existId) throws ApplicationException {
		String docName = DOCUMENTS_COLLECTION + existId;
		// e.g. id "/echo/la/Benedetti_1585.xml" gives the collection
		// "/db/mpdl/documents/standard/echo/la".
		String collectionName = docName.substring(0, docName.lastIndexOf("/"));
		byte[] docBytes = FileUtil.getInstance().readBytes(localFileName);
		// The collection must exist before parse can store the document in it.
		execute("createCollection", new Object[] {collectionName});
		// The last parameter, 1, is the overwrite flag, which makes an existing document be
		// replaced.
		execute("parse", new Object[] {docBytes, docName, 1});
	}

	public void deleteDocumentFile(String existId) throws ApplicationException {
		execute("remove", new Object[] {DOCUMENTS_COLLECTION + existId});
	}

	private Object execute(String methodName, Object[] params) throws ApplicationException {
		try {
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			// A new client is set up from the current constants on every call; nothing is kept
			// between calls.
			config.setServerURL(new URL("http://" + MpdlConstants.MPDL_EXIST_HOST_NAME + ":" + MpdlConstants.MPDL_EXIST_PORT + "/mpdl/xmlrpc"));
			config.setBasicUserName(MpdlConstants.MPDL_EXIST_ADMIN_USER_NAME);
			config.setBasicPassword(MpdlConstants.MPDL_EXIST_ADMIN_USER_PW);
			XmlRpcClient xmlClient = new XmlRpcClient();
			xmlClient.setConfig(config);
			return xmlClient.execute(methodName, params);
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}
}

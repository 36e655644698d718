package de.velnevio.mpiwg.berlin.mpdl.donatus.example;

import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.DonatusXmlRpcClient;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Example to show, how to use the Donatus Morphological Handler via the donatus-rpc-handler
 * Stand-alone usage:
 * You find two example methods (analyzeExampleDocumentFile, analyzeExampleDocument)
 */

public class ExampleDonatusHandler {
	/**
	 * Created and initialized only through getInstance(); the methods below read the client via
	 * this static field.
	 */
	private static ExampleDonatusHandler instance = null;
	private DonatusXmlRpcClient donatusXmlRpcClient = null;
	
	// For the example:
	private String documentCollectionName = "/db/mpdl-example/archimedes/documents";
	private String localDirectoryName = MpdlConstants.MPDL_EXIST_DATA_DIR + "/documents/archimedes";
	private String exampleDocumentName = "achil_propo_087_la_1545.xml";
	
	// For our time-measurement
	private long beginOfOperation;
	private long endOfOperation;
	
	/**
	 * Returns the single instance, creating and initializing it on first use
	 * @return - this instance
	 */
	public static ExampleDonatusHandler getInstance() {
		if (instance == null) {
			instance = new ExampleDonatusHandler();
			instance.init();
		}
		return instance;
	}
	
	/**
	 * For stand alone example (of operation)
	 * @param args - not used
	 */
	public static void main(String[] args) {
		// Assigns the static instance, which the following lines use directly, so this call must
		// come first.
		getInstance();

        instance.beginOperation();
        System.out.println ("Start ... ");
        String result = instance.analyzeExampleDocumentFile();    // Reading the document from the local file system
        
        instance.endOperation();
        System.out.println(result);
        // Both timestamps are milliseconds since the epoch, so their difference is the elapsed
        // time in ms.
        System.out.println("End of operation. Elapsed time: " + (instance.endOfOperation - instance.beginOfOperation) + " ms");
	}

	/**
	 * initialization of the donatusXmlRpcClient
	 */
	private void init() {
		donatusXmlRpcClient = new DonatusXmlRpcClient();
	}
		
	/**
	 * Example with a few Latin sentences
	 * @return a XML-String with the morphological information of the text 
	 */
	private String analyzeExampleDocument() {
		String locator = "xxx";
		String language = "la";
        String s1 = "<s id=\"id.0.1.01.02\">An recentiores Mathematici Aristotelem in errore deprehenderint proportionum regulas docentem, quibus motus invicem comparantur, disputandum.</s>";
		String s2 = "<s id=\"id.0.1.01.03\">Praesens opus in quatuor secatur partes.</s>";
        String s3 = "<s id=\"id.0.1.01.04\">Primo fundamenta quaedam subiiciam.</s>";
        String s4 = "<s id=\"id.0.1.01.05\">Secundo regulas quasdam asseram.</s>";
        String s5 = "<s id=\"id.0.1.01.06\">Tertio conclusiones aliquas probabo.</s>";
        String s6 = "<s id=\"id.0.1.01.07\">Quarto ad obiecta respondebo.</s>";
        String s7 = "<s id=\"id.0.1.01.08\">Hic deus lumen infundat.</s>";
	        
        String sentences = s1 + s2 + s3 + s4 + s5 + s6 + s7;
        String doc = "<fragment>" + sentences + "</fragment>";
		return instance.donatusXmlRpcClient.analyze(locator, language, doc);
	}

	/**
	 * Reading the document from the local file system
	 * and send the document-string to the donatus-rpc-server
	 * @return the interpreted original XML document with all annotations 
	 */
	private String analyzeExampleDocumentFile() {
		String morphDocTypeXmlStr = null;
		try {
			String locator = "xxx";
			String language = "la";
			
			// For example,
			// "exist/webapp/WEB-INF/dataMpdl/documents/archimedes/la/achil_propo_087_la_1545.xml".
			String exampleLocalFile = instance.localDirectoryName + "/" + language + "/" + instance.exampleDocumentName;
			ByteArrayOutputStream docBytes = new ByteArrayOutputStream();
			// 20480000 bytes is about 19.5 MiB. readBytes allocates a buffer of this size on each
			// call.
			int chunkSize = 20480000;  // Bytes
			InputStream localFileInputStream = new BufferedInputStream(new FileInputStream(exampleLocalFile));
			byte[] chunk = new byte[chunkSize];
			// readBytes may return fewer bytes than were asked for before the end, so the loop
			// runs until it returns null. The bytes are decoded as UTF-8 once all are read.
			while ((chunk = readBytes(localFileInputStream, chunkSize)) != null) {
				docBytes.write(chunk, 0, chunk.length);
			}
			
			// The whole file is sent as one string. If the file is missing or cannot be read, the
			// trace is printed and null is returned.
			morphDocTypeXmlStr = instance.donatusXmlRpcClient.analyze(locator, language, docBytes.toString("UTF-8"));
		
		} catch (IOException e) {
			e.printStackTrace();
		}

        return morphDocTypeXmlStr;
	}

	/**
	 * Example for one sentence 
	 * @return interpreted XML-document with the additional morphological annotations 
	 */
	private String analyzeExampleSentence() {
		String locator = "xxx";
		String language = "la";
        String s = "<s id=\"id.0.1.01.05\"><w>Secundo</w><w>regulas</w><w>quasdam</w><w>asseram</w></s>";
		return instance.donatusXmlRpcClient.analyze(locator, language, s);
	}
	
	
	/** Reading a limited byte-Array from an InputStream
	 * 
	 * @param in - InputStream 
	 * @param chunkSize - maximum number of bytes to read 
	 * @return actual read chunk of data, or null at the end of the stream
	 */
    private byte[] readBytes(InputStream in, int chunkSize) throws IOException {
        // The buffer is returned as is when it is completely filled, so the caller always gets
        // exactly the bytes read.
        byte[] resultBytes = new byte[chunkSize];
  
        try {
              int len = in.read(resultBytes, 0, chunkSize);
              // The stream is closed here, when the end is reached, or on a read error below.
              if (len == -1) {
                    // read() returns -1 if there are no more bytes in the stream
                    try {
                          in.close();
                    } catch (Exception e) {
                    }
                    resultBytes = null;   
              } else if (len < chunkSize) {
                    // shrink the array to len bytes
                    if (len != chunkSize) {
                          // For example, a 1000-byte file read with a 20480000-byte chunk comes
                          // back as a 1000-byte array.
                          byte[] tmp = new byte[len];
                          System.arraycopy(resultBytes, 0, tmp, 0, len);
                          resultBytes = tmp;
                    }
              }
              
        } catch (IOException e) {
              // Passed on, so the caller does not take the unfilled buffer for data.
              in.close();
              throw e;
        }
        return resultBytes;
  }

	private void beginOperation() {
		this.beginOfOperation = new Date().getTime();
	}
	
	private void endOperation() {
		this.endOfOperation   = new Date().getTime();
	}
}

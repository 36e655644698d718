package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import de.velnevio.mpiwg.berlin.mpdl.donatus.analysis.DonatusAnalyzer;

import java.util.ArrayList;

/**
 * Bereitet Sätze als wtag-Dokument auf und lässt sie per XML-RPC von Donatus analysieren.
 */
public class DonatusHandler {

	private DonatusXmlRpcClient xmlClient = null;
	private DonatusAnalyzer donatusAnalyzer;
	
	public DonatusHandler(DonatusAnalyzer donatusAnalyzer) {		
		this.xmlClient = new DonatusXmlRpcClient();
		this.donatusAnalyzer = donatusAnalyzer;
	}

	/**
	 * Tokenises each sentence with the analyzer and sends the whole document in one XML-RPC call.
	 * Its only section takes the analyzer's language.
	 */
	public DonatusMorphologyDocument analyze(String docUri, ArrayList<String> sentences) {
		
		/** Vorbereitung der Dokumente für Berkeley DB und Donatus/Snowball ** 
		 ** Definition von wtag(Word-Tag)-Document, -Section und container für "s" ("sentence") ** 
		 ** Token(s) bei Aufruf der DonatusRPC webSrv (Servlet) by xmlrpc ***/

		DonatusWtagDocument donatusWtagDoc = new DonatusWtagDocument(docUri);
		String language = donatusAnalyzer.getLanguage();
		DonatusWtagSection donatusWtagSection = new DonatusWtagSection(language);
		donatusWtagDoc.addSection(donatusWtagSection);

		// The sentence index, starting at 0, becomes the container id. For example, the third
		// sentence gets "2".
		for (int i = 0; i < sentences.size(); i++) { 
			String sentence = sentences.get(i);			
			
			// Token des Satzes
			ArrayList<String> tokens = donatusAnalyzer.getToken(sentence);

			/** Container "s" mit der Satznummer als Id und den Token des Satzes ***/
			DonatusWtagContainer donatusWtagContainer = new DonatusWtagContainer("s", Integer.valueOf(i).toString(), tokens);
			donatusWtagSection.addContainer(donatusWtagContainer);
		}
		
		return xmlClient.analyze(donatusWtagDoc);
	}
}

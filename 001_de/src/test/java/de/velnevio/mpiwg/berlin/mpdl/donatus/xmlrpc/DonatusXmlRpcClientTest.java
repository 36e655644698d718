/*
 * Tests DonatusXmlRpcClient against a local DonatusServer that answers from a Latin forms data
 * file. The client is called once with a built wtag document and once with raw sentence XML. The
 * static forms helper turns variant lists into bracketed lists of form names, and DonatusCacheTest
 * uses it as well.
 */
package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.stubs.donatus.DonatusServer;

public class DonatusXmlRpcClientTest {
	private static DonatusServer donatus;

	@BeforeClass
	public static void startDonatus() throws Exception {
		donatus = new DonatusServer(0, new File(MpdlConstants.MPDL_EXIST_DATA_DIR + "/dataFiles/perseus-latin-forms.xml"));
		donatus.start();
		DonatusConstants.PORT = donatus.getPort();
	}

	@AfterClass
	public static void stopDonatus() {
		donatus.stop();
	}

	@Test
	public void analyzesALatinSentenceWithAnUnknownWord() {
		DonatusWtagSection section = new DonatusWtagSection("la");
		// A single sentence container holds one known and one unknown word, so the answer must
		// have exactly one lemma and nothing for the unknown word.
		section.addContainer(new DonatusWtagContainer("s", "1", new ArrayList<String>(Arrays.asList("Rosam", "Caesar"))));
		DonatusWtagDocument wtag = new DonatusWtagDocument("http://test/la/rosa.xml");
		wtag.addSection(section);
		DonatusXmlRpcClient client = new DonatusXmlRpcClient();

		// The returned morphology document keeps the source URI and the wtag bytes that were sent.
		DonatusMorphologyDocument morph = client.analyze(wtag);
		assertEquals("http://test/la/rosa.xml", morph.getDocUri());
		assertEquals(1, morph.getLemmas().size());
		// Variants are looked up by lowercase form, so "Rosam" is found as "rosam".
		assertEquals("rosa", morph.getVariant("rosam").getLemma().getForm());
		assertEquals("[rosa, rosae, rosam]", forms(morph.getLemma("rosa").getVariants()));
		assertNull(morph.getVariant("caesar"));
		// The wtag XML that was sent must come back unchanged when its bytes are decoded as UTF-8.
		assertEquals(wtag.getXmlString(), new String(morph.getWtagBytes(), StandardCharsets.UTF_8));

		// The string overload takes a document id, a language and sentence XML, and returns the
		// morphology XML itself.
		String morphXml = client.analyze("xxx", "la", "<s id=\"1\"><w>Rosam</w><w>Caesar</w></s>");
		assertTrue(morphXml, morphXml.contains("<lemma form=\"rosa\" lang=\"la\"><variant form=\"rosa\"><analysis desc=\"noun nom sg fem\""));
		// Lower-casing the answer makes sure the unknown word appears in no spelling at all.
		assertFalse(morphXml, morphXml.toLowerCase().contains("caesar"));
	}

	/**
	 * Package-private so that other tests in this package can compare variant lists as strings
	 * such as "[rosa, rosae, rosam]".
	 */
	static String forms(ArrayList<DonatusVariant> variants) {
		ArrayList<String> forms = new ArrayList<String>();
		for (DonatusVariant variant : variants) {
			forms.add(variant.getForm());
		}
		return forms.toString();
	}
}

/*
 * Tests the Archimedes transcoding run end to end, and the namespace handling of its two SAX
 * content handlers. The first test runs the manager's main method and inspects the file it writes
 * under the document folder. The second feeds one small namespaced document through each handler,
 * then parses each output back with a namespace-aware DOM parser.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.parsers.SAXParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

public class ArchimedesDocManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void transcodesForeignGreek() throws Exception {
		// The path is fixed under MPDL_DOC_DIR, and main takes no arguments, so the test can only
		// find its result at this location.
		Path outFile = Paths.get(MpdlConstants.MPDL_DOC_DIR, "documentsTranscodedToUnicode/archimedes/la/principium_la.xml");
		// the output of an earlier run must not count
		Files.deleteIfExists(outFile);
		ArchimedesDocManager.main(new String[0]);
		String out = new String(Files.readAllBytes(outFile), StandardCharsets.UTF_8);
		assertTrue(out, out.contains("<s>Quod Graeci <foreign lang=\"grc\">Ἀρχή</foreign> vocant, nos principium dicimus; <foreign lang=\"grc\">τῷ λόγῳ</foreign> enim"));
		assertTrue(out, out.contains("<title>De principiis</title>"));
	}

	@Test
	public void defaultNamespaceIsWrittenAsDeclared() throws Exception {
		File out1 = tmp.newFile(), out2 = tmp.newFile();
		// Both handlers get the same input. The first is given a language plus source and target
		// encodings, the second only its output file.
		ContentHandler[] handlers = {new ArchimedesDocContentHandler("el", "betacode", "unicode", out1),
				new ArchimedesDocForeignLangContentHandler(out2)};
		for (ContentHandler handler : handlers) {
			SAXParser parser = new SAXParser();
			parser.setContentHandler(handler);
			parser.parse(new InputSource(new StringReader("<TEXT xmlns=\"http://example.org/a\"><foreign lang=\"greek\">lo/gos</foreign></TEXT>")));
		}
		for (File out : new File[] {out1, out2}) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// The root element's namespace must come back unchanged, so each handler has to write
			// out the default xmlns declaration it received.
			assertEquals("http://example.org/a", factory.newDocumentBuilder().parse(out).getDocumentElement().getNamespaceURI());
		}
	}
}

package de.velnevio.mpiwg.berlin.mpdl.lt.doc;

import static org.junit.Assert.assertTrue;

import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class ArchimedesDocManagerTest {

	@Test
	public void transcodesForeignGreek() throws Exception {
		Path outFile = Paths.get(MpdlConstants.MPDL_DOC_DIR, "documentsTranscodedToUnicode/archimedes/la/principium_la.xml");
		// the output of an earlier run must not count
		Files.deleteIfExists(outFile);
		ArchimedesDocManager.main(new String[0]);
		String out = new String(Files.readAllBytes(outFile), StandardCharsets.UTF_8);
		assertTrue(out, out.contains("<s>Quod Graeci <foreign lang=\"grc\">Ἀρχή</foreign> vocant, nos principium dicimus; <foreign lang=\"grc\">τῷ λόγῳ</foreign> enim"));
		assertTrue(out, out.contains("<title>De principiis</title>"));
	}
}

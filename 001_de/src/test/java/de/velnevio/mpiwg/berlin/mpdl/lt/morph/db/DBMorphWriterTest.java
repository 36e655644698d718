package de.velnevio.mpiwg.berlin.mpdl.lt.morph.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.Lemma;
import de.velnevio.mpiwg.berlin.mpdl.lt.morph.app.MorphologyCache;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shipped sample forms written by DBMorphWriter into a temporary environment, read back through
 * MorphologyCache.
 */
public class DBMorphWriterTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void writeSampleForms() throws Exception {
		writeSampleForms(tmp.getRoot().toPath());
	}

	/**
	 * Copies the shipped forms files into dataFiles of the data folder dataDir, makes dataDir the
	 * data folder of the run (one JVM per test class) and writes the store there with DBMorphWriter.
	 */
	public static void writeSampleForms(Path dataDir) throws Exception {
		Files.createDirectories(dataDir.resolve("dataFiles"));
		// Only the files ending in -forms.xml are copied, and they are read from the data folder
		// in force before the change below.
		for (File file : new File(MpdlConstants.MPDL_DATA_DIR, "dataFiles").listFiles((dir, name) -> name.endsWith("-forms.xml")))
			Files.copy(file.toPath(), dataDir.resolve("dataFiles").resolve(file.getName()));
		// Has to come after the copy, which still reads the old folder, and before
		// DBMorphWriter.main, which writes to this folder. Everything later in the JVM reads from
		// here too.
		MpdlConstants.MPDL_DATA_DIR = MpdlConstants.MPDL_EXIST_DATA_DIR = dataDir.toString();
		DBMorphWriter.main(new String[0]);
	}

	@Test
	public void formsAreReadBackWithTheirLemmas() throws Exception {
		MorphologyCache morphologyCache = MorphologyCache.getInstance();
		ArrayList<Lemma> lemmas = morphologyCache.getLemmasByFormName("la", "est", false);
		// Sorted so the checks do not depend on the order the store returns: edo comes before sum.
		Collections.sort(lemmas);
		assertEquals(2, lemmas.size());
		assertEquals("edo", lemmas.get(0).getLemmaName());
		assertEquals("sum", lemmas.get(1).getLemmaName());
		assertEquals(5, lemmas.get(1).getFormsList().size());
		// An unknown form gives an empty list, not null.
		assertTrue(morphologyCache.getLemmasByFormName("la", "estis", false).isEmpty());
	}
}

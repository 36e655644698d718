/*
 * Loads two lexicon dumps into a Berkeley DB JE environment, then reads entries back through the
 * LexHandler singleton. The load is a public static method guarded by a flag, so other test
 * classes in the same JVM can call it without loading twice.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.lex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sleepycat.je.util.DbLoad;

import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class LexHandlerTest {
	private static boolean loaded = false;

	/**
	 * Loads the shipped lexicon dumps into dataBerkeleyDB/pollux with JE's DbLoad, as the README
	 * does; once per JVM, before LexHandler opens the environment.
	 */
	public static synchronized void loadSampleLexica() throws Exception {
		if (! loaded) {
			String dataDir = MpdlConstants.MPDL_EXIST_DATA_DIR;
			// The environment home is created first because DbLoad writes into it and the folder
			// may not exist yet.
			new File(dataDir + "/dataBerkeleyDB/pollux").mkdirs();
			for (String name : new String[] {"autenrieth", "ls"}) {
				DbLoad.main(new String[] {"-h", dataDir + "/dataBerkeleyDB/pollux", "-s", name + ".db", "-f", dataDir + "/dataFiles/pollux/" + name + ".dump"});
			}
			loaded = true;
		}
	}

	@BeforeClass
	public static void load() throws Exception {
		loadSampleLexica();
	}

	@Test
	public void readEntry() throws Exception {
		LexHandler lexHandler = LexHandler.getInstance();
		assertEquals("laudabilis, e, adj. [laudo]:", lexHandler.readEntry("ls", "laudabilis").getContent().substring(0, 28));
		assertEquals("au)to/s, au)th/, au)to/:", lexHandler.readEntry("autenrieth", "au)to/s").getContent().substring(0, 24));
		// A key that is only a prefix of a stored headword finds nothing and gives null.
		assertNull(lexHandler.readEntry("ls", "laudabili"));
	}
}

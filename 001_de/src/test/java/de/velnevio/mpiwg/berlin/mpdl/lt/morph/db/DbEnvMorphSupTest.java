/*
 * Opens, closes and reopens one supplement database in a read-write environment under a temporary
 * folder, then checks that the reopened handle can count records.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.morph.db;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbEnvMorphSupTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void supplementOpensAgainAfterClose() throws Exception {
		DbEnvMorphSup dbEnv = new DbEnvMorphSup();
		dbEnv.setDataDir(tmp.getRoot().getPath());
		dbEnv.initReadWrite();
		dbEnv.openDatabase("cache-la");
		dbEnv.closeDatabase("cache-la");
		dbEnv.openDatabase("cache-la");
		// an open (empty) database, not the closed handle
		assertEquals(0, dbEnv.getMorphSupDB("cache-la").count());
		dbEnv.closeDatabase("cache-la");
		dbEnv.close();
	}
}

package de.velnevio.mpiwg.berlin.mpdl.lt.morph.db;

/**
 * Test helper: writes the morphology store from the shipped forms files once per JVM (DBMorphWriter
 * can run only once in a JVM, and not after MorphologyCache has opened the store).
 */
public class MorphologyStore {
	private static boolean written = false;

	public static synchronized void write() throws Exception {
		if (! written) {
			DBMorphWriter.main(new String[0]);
			written = true;
		}
	}
}

/*
 * Checks the paths ParseIndexMeta derives from an index.meta document. The first test reads a
 * sample file below the exist.home system property and expects the archive path, plus that path
 * with /pageimg. The second test gives inline XML with an image element but no archive path, and
 * expects no image path.
 */
package de.velnevio.mpiwg.itgroup.indexMeta.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.junit.Test;

public class ParseIndexMetaTest {

	@Test
	public void imagePathOfTheSample() throws Exception {
		File indexMeta = new File(System.getProperty("exist.home"),
				"webapp/WEB-INF/dataMpdl/digilib/permanent/library/sample01/index.meta");
		// IFile is a dynamic proxy whose handler answers every call with a new stream over the
		// file, so any method that must return something other than a stream throws.
		IFile file = (IFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> new FileInputStream(indexMeta));
		ParseIndexMeta im = new ParseIndexMeta(file);
		assertEquals("/mpiwg/online/permanent/library/sample01", im.getPath());
		assertEquals("/mpiwg/online/permanent/library/sample01/pageimg", im.getImagePath());
	}

	@Test
	public void noImagePathWithoutArchivePath() throws Exception {
		byte[] indexMeta = "<resource><meta><texttool><image>pageimg</image></texttool></meta></resource>".getBytes();
		IFile file = (IFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> new ByteArrayInputStream(indexMeta));
		assertNull(new ParseIndexMeta(file).getImagePath());
	}

}

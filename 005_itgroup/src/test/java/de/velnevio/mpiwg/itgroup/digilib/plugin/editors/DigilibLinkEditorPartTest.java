package de.velnevio.mpiwg.itgroup.digilib.plugin.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.velnevio.mpiwg.berlin.mpdl.stubs.digilib.DigilibServer;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageController;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageParameter;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.IDigiImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.filesystem.provider.FileSystem;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.properties.IPropertySource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DigilibLinkEditorPartTest {

	private static HttpServer server;

	private static File indexMeta;

	@BeforeClass
	public static void startDigilib() throws Exception {
		// Each addContribution call gets the same token that createRegistry was given as its key.
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		registry.addContribution(DigilibLinkEditorPartTest.class.getResourceAsStream("/plugin.xml"),
				ContributorFactorySimple.createContributor("de.velnevio.mpiwg.itgroup.digilib.core"), false, null, null, token);
		// EFS's file systems, with one whose disk is full, for saves to a file store
		registry.addContribution(new URL("jar:" + EFS.class.getProtectionDomain().getCodeSource().getLocation() + "!/plugin.xml").openStream(),
				ContributorFactorySimple.createContributor("org.eclipse.core.filesystem"), false, null, null, token);
		// Registers FullFileSystem under the scheme full, so EFS.getStore on a full: uri builds
		// one of its stores.
		registry.addContribution(new ByteArrayInputStream(("<plugin><extension point=\"org.eclipse.core.filesystem.filesystems\">"
				+ "<filesystem scheme=\"full\"><run class=\"" + FullFileSystem.class.getName() + "\"/></filesystem></extension></plugin>").getBytes()),
				ContributorFactorySimple.createContributor("full"), false, null, null, token);
		// Made the default, so code that asks RegistryFactory for the registry finds these
		// contributions, EFS included.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		File digilib = new File(System.getProperty("exist.home"), "webapp/WEB-INF/dataMpdl/digilib");
		server = DigilibServer.start(0, digilib);
		System.setProperty("digilib.baseurl",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/digitallibrary/servlet/Scaler");
		indexMeta = new File(digilib, "permanent/library/sample01/index.meta");
	}

	@AfterClass
	public static void stopDigilib() {
		server.stop(0);
		System.clearProperty("digilib.baseurl");
	}

	/**
	 * The editor on the sample index.meta, as the host opens it: a property edit, a zoom, then a
	 * save to a workspace file writes what the image shows.
	 */
	@Test
	public void saveWritesTheEditedAndZoomedView() throws Exception {
		IFile file = indexMeta(new FileInputStream(indexMeta));
		Shell shell = new Shell(Display.getDefault());
		IEditorSite site = site(shell);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// The save target is both IEditorInput and IFile; setContents copies the bytes it is given
		// into saved, and every call returns null.
		Object target = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEditorInput.class, IFile.class },
				(p, m, a) -> {
					if (m.getName().equals("setContents")) {
						saved.writeBytes(((InputStream) a[0]).readAllBytes());
					}
					return null;
				});
		try {
			DigilibLinkEditorPart editor = new DigilibLinkEditorPart();
			editor.init(site, new DigilibLinkEditorInput(file, null));
			editor.createPartControl(shell);
			IDigiImage image = editor.getDigiImage();
			// dw is set through the image's property source, as the properties view would set it,
			// before the zoom.
			image.getAdapter(IPropertySource.class).setPropertyValue("dw", "400");
			int width = image.getLabel().getImage().getBounds().width;
			int height = image.getLabel().getImage().getBounds().height;
			// Zooming from the full view to the left half and the top quarter of the shown image
			// should give ww 0.5 and wh 0.25.
			new DigiImageController(image).zoomArea(0, 0, width / 2, height / 4);

			// Initialising the editor again with the target makes the save go to the target
			// instead of the index.meta.
			editor.init(site, (IEditorInput) target);
			editor.doSave(new NullProgressMonitor());
			Map<String, String> view = DigiImageParameter.load(new ByteArrayInputStream(saved.toByteArray())).createMapFromParameters(null);
			assertEquals("400", view.get("dw"));
			assertEquals(0.5f, Float.parseFloat(view.get("ww")), 1e-6f);
			assertEquals(0.25f, Float.parseFloat(view.get("wh")), 1e-6f);
			editor.dispose();
		} finally {
			shell.dispose();
		}
	}

	/** A file system whose files take no bytes, as on a full disk; it tells whether a file was closed. */
	public static class FullFileSystem extends FileSystem {

		/**
		 * Static so the test can read it after EFS made the store; nothing resets it, so it stays
		 * true once any store has been closed.
		 */
		static boolean closed;

		/**
		 * Each uri gets a new store named view.json whose writes fail.
		 */
		public IFileStore getStore(URI uri) {
			return new FileStore() {
				public OutputStream openOutputStream(int options, IProgressMonitor monitor) {
					return new OutputStream() {
						public void write(int b) throws IOException {
							// The first byte written fails, so a save fails before anything is
							// stored.
							throw new IOException("no space left on the device");
						}

						public void close() {
							closed = true;
						}
					};
				}

				public String[] childNames(int options, IProgressMonitor monitor) {
					return new String[0];
				}

				public IFileInfo fetchInfo(int options, IProgressMonitor monitor) {
					return new FileInfo(getName());
				}

				public IFileStore getChild(String name) {
					return null;
				}

				public String getName() {
					return "view.json";
				}

				public IFileStore getParent() {
					return null;
				}

				public InputStream openInputStream(int options, IProgressMonitor monitor) {
					return null;
				}

				public URI toURI() {
					return uri;
				}
			};
		}
	}

	/** A save whose writing fails still closes the file. */
	@Test
	public void failedSaveClosesTheFile() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		DigilibLinkEditorPart editor = new DigilibLinkEditorPart();
		try {
			editor.init(site(shell), new DigilibLinkEditorInput(indexMeta(new FileInputStream(indexMeta)), null));
			editor.createPartControl(shell);
			// a file outside the workspace (without a workbench, the input adapts to nothing)
			editor.init(site(shell), new FileStoreEditorInput(EFS.getStore(URI.create("full:/view.json"))) {
				public <T> T getAdapter(Class<T> adapter) {
					return null;
				}
			});
			try {
				// The failed write may surface as an UncheckedIOException; it is caught so that
				// the assert below still runs.
				editor.doSave(new NullProgressMonitor());
			} catch (UncheckedIOException e) {
				// the write failed
			}
			assertTrue(FullFileSystem.closed);
		} finally {
			editor.dispose();
			shell.dispose();
		}
	}

	/**
	 * Each version of the editor keeps one cursor for the cursor notifications and releases it when
	 * closed; a closed editor hears no more image changes (its widgets are gone).
	 */
	@Test
	public void closedEditorsReleaseTheirCursorAndHearNoMore() throws Exception {
		Display display = Display.getDefault();
		// With tracking on, getDeviceData lists the live objects that cursors() counts.
		display.setTracking(true);
		IDigiImage changed = (IDigiImage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDigiImage.class },
				(p, m, a) -> null);
		// The same checks run on each of the three editor versions.
		for (EditorPart editor : new EditorPart[] { new DigilibLinkEditorPart(), new DigilibLinkEditorPart_new(),
				new DigilibLinkEditorPart_old() }) {
			long cursors = cursors(display);
			Shell shell = new Shell(display);
			editor.init(site(shell), new DigilibLinkEditorInput(indexMeta(new FileInputStream(indexMeta)), null));
			editor.createPartControl(shell);
			// Two cursor notifications in a row must leave only one cursor more than before.
			DigilibLinkEditorObservable.INSTANCE.setCursorStatus(SWT.CURSOR_CROSS);
			DigilibLinkEditorObservable.INSTANCE.setCursorStatus(SWT.CURSOR_ARROW);
			assertEquals(editor.getClass().getSimpleName(), cursors + 1, cursors(display));
			editor.dispose();
			shell.dispose();
			assertEquals(editor.getClass().getSimpleName(), cursors, cursors(display));
			// Sent after dispose, with a proxy image that returns null for everything; the test
			// fails if a closed editor still reacts and throws.
			DigilibLinkEditorObservable.INSTANCE.imageHasChanged(changed);
		}
	}

	/** An index.meta without an image path opens an editor without an image. */
	@Test
	public void indexMetaWithoutImagePathOpensEmpty() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			// One index.meta has an archive path but no image, the other an image but no archive
			// path.
			for (String meta : new String[] { "<resource><archive-path>/a</archive-path></resource>",
					"<resource><meta><texttool><image>pageimg</image></texttool></meta></resource>" }) {
				for (EditorPart editor : new EditorPart[] { new DigilibLinkEditorPart(), new DigilibLinkEditorPart_new() }) {
					editor.init(site(shell), new DigilibLinkEditorInput(indexMeta(new ByteArrayInputStream(meta.getBytes())), null));
					editor.createPartControl(shell);
				}
			}
		} finally {
			shell.dispose();
		}
	}

	/** an index.meta file of the given content. */
	private IFile indexMeta(InputStream content) {
		// Every getContents call returns the same stream passed in, so each proxy's file can be
		// read only once.
		return (IFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFile.class },
				(p, m, a) -> m.getName().equals("getName") ? "index.meta" : m.getName().equals("getContents") ? content : null);
	}

	private IEditorSite site(Shell shell) {
		// Sets FillLayout on the shell as a side effect, so the editor's controls fill it.
		shell.setLayout(new FillLayout());
		return (IEditorSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEditorSite.class },
				(p, m, a) -> m.getName().equals("getShell") ? shell : null);
	}

	/** the cursors alive on the display (it must be tracking). */
	private static long cursors(Display display) {
		return Arrays.stream(display.getDeviceData().objects).filter(o -> o instanceof Cursor).count();
	}

}

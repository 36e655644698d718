package de.velnevio.mpiwg.itgroup.digilib.plugin.editors;

import static org.junit.Assert.assertEquals;

import de.velnevio.mpiwg.berlin.mpdl.stubs.digilib.DigilibServer;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageController;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageParameter;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.IDigiImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.views.properties.IPropertySource;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DigilibLinkEditorPartTest {

	/**
	 * The editor on the sample index.meta, as the host opens it: a property edit, a zoom, then a
	 * save to a workspace file writes what the image shows.
	 */
	@Test
	public void saveWritesTheEditedAndZoomedView() throws Exception {
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		registry.addContribution(getClass().getResourceAsStream("/plugin.xml"),
				ContributorFactorySimple.createContributor("de.velnevio.mpiwg.itgroup.digilib.core"), false, null, null, token);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		File digilib = new File(System.getProperty("exist.home"), "webapp/WEB-INF/dataMpdl/digilib");
		HttpServer server = DigilibServer.start(0, digilib);
		System.setProperty("digilib.baseurl",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/digitallibrary/servlet/Scaler");
		File indexMeta = new File(digilib, "permanent/library/sample01/index.meta");
		IFile file = (IFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFile.class },
				(p, m, a) -> m.getName().equals("getName") ? indexMeta.getName()
						: m.getName().equals("getContents") ? new FileInputStream(indexMeta) : null);
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		IEditorSite site = (IEditorSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEditorSite.class },
				(p, m, a) -> m.getName().equals("getShell") ? shell : null);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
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
			image.getAdapter_2(IPropertySource.class).setPropertyValue("dw", "400");
			int width = image.getLabel().getImage().getBounds().width;
			int height = image.getLabel().getImage().getBounds().height;
			new DigiImageController(image).zoomArea(0, 0, width / 2, height / 4);

			editor.init(site, (IEditorInput) target);
			editor.doSave(new NullProgressMonitor());
			Map<String, String> view = DigiImageParameter.load(new ByteArrayInputStream(saved.toByteArray())).createMapFromParameters(null);
			assertEquals("400", view.get("dw"));
			assertEquals(0.5f, Float.parseFloat(view.get("ww")), 1e-6f);
			assertEquals(0.25f, Float.parseFloat(view.get("wh")), 1e-6f);
		} finally {
			shell.dispose();
			server.stop(0);
			System.clearProperty("digilib.baseurl");
		}
	}

}

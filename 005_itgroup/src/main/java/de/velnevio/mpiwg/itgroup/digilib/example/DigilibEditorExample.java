package de.velnevio.mpiwg.itgroup.digilib.example;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiNav;
import de.velnevio.mpiwg.itgroup.digilib.plugin.editors.DigilibLinkEditorInput;
import de.velnevio.mpiwg.itgroup.digilib.plugin.editors.DigilibLinkEditorPart;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;

/**
 * Does the host's part for the digilib editor, as TextGridLab would, without OSGi: an extension
 * registry holding this plug-in's plugin.xml, a shell, a plain editor site, and the editor part on
 * the sample index.meta; then it saves a screenshot of the shell. The Scaler is the setting
 * digilib.baseurl.
 * <p>
 * Usage: DigilibEditorExample shot.png [zoomed.png]. With a second name it then clicks the zoom
 * button of the navigation and two corners on the image (it sends the widgets under them the mouse
 * events of a click) and saves the zoomed view.
 */
public class DigilibEditorExample {

	public static void main(String[] args) throws Exception {
		Object token = new Object();
		// The same token has to be given to every addContribution call on this registry.
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		registry.addContribution(DigilibEditorExample.class.getResourceAsStream("/plugin.xml"),
				ContributorFactorySimple.createContributor("de.velnevio.mpiwg.itgroup.digilib.core"), false, null, null, token);
		// From here on, code that asks RegistryFactory for the registry gets this one, with the
		// plug-in's extensions in it.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);

		// Without the property, the sample is looked for under "exist" in the working directory.
		File indexMeta = new File(System.getProperty("exist.home", "exist"),
				"webapp/WEB-INF/dataMpdl/digilib/permanent/library/sample01/index.meta");
		// The proxy answers only getName and getContents. Every other method returns null, which
		// fails on any method that returns a primitive. Each getContents opens a new stream.
		IFile file = proxy(IFile.class, (p, m, a) -> m.getName().equals("getName") ? indexMeta.getName()
				: m.getName().equals("getContents") ? new FileInputStream(indexMeta) : null);
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		// A fixed shell size gives screenshots of the same size from run to run.
		shell.setBounds(0, 0, 1100, 800);
		// The site answers only getShell and getId; everything else is null.
		IEditorSite site = proxy(IEditorSite.class, (p, m, a) -> m.getName().equals("getShell") ? shell
				: m.getName().equals("getId") ? "de.velnevio.mpiwg.itgroup.digilib.core.editor" : null);
		DigilibLinkEditorPart editor = new DigilibLinkEditorPart();
		editor.init(site, new DigilibLinkEditorInput(file, null));
		editor.createPartControl(shell);
		shell.open();
		// args[0] is required; with no arguments this throws ArrayIndexOutOfBoundsException.
		save(shell, args[0]);

		if (args.length > 1) {
			Composite imageComposite = editor.getDigiImage().getLabel().getParent();
			// This relies on the navigation being the second child beside the image composite; any
			// other order fails the cast.
			DigiNav nav = (DigiNav) imageComposite.getParent().getChildren()[1];
			// The first child of the navigation is the zoom button.
			click(nav.getChildren()[0], 10, 10);
			click(imageComposite.getChildren()[0], 100, 100);
			// the first click laid the rectangle's overlay on top of the image
			click(imageComposite.getChildren()[0], 450, 330);
			save(shell, args[1]);
		}
		display.dispose();
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(DigilibEditorExample.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/** a left click at x, y of the control: the events the control gets from a user's click. */
	private static void click(Control control, int x, int y) {
		// A move with no button, then a press and a release of button 1, in the order a real click
		// produces them.
		for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
			Event event = new Event();
			event.x = x;
			event.y = y;
			event.button = type == SWT.MouseMove ? 0 : 1;
			control.notifyListeners(type, event);
		}
		// Lets the redraws and image loads started by the click finish before the next click or
		// screenshot.
		settle(Display.getCurrent());
	}

	/** lets the display handle its events for a while. */
	private static void settle(Display display) {
		long until = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < until) {
			if (!display.readAndDispatch()) {
				// The timer wakes sleep within 20 ms, so the 500 ms deadline is checked even when
				// no other event arrives.
				display.timerExec(20, () -> {});
				display.sleep();
			}
		}
	}

	private static void save(Shell shell, String name) {
		settle(shell.getDisplay());
		// copyArea on a display GC takes screen coordinates, so the client area is mapped to the
		// display first.
		Rectangle area = shell.getDisplay().map(shell, null, shell.getClientArea());
		Image shot = new Image(shell.getDisplay(), area.width, area.height);
		// This copies what is on the screen, so the shell has to be open and not covered.
		GC gc = new GC(shell.getDisplay());
		gc.copyArea(shot, area.x, area.y);
		gc.dispose();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { shot.getImageData() };
		loader.save(name, SWT.IMAGE_PNG);
		shot.dispose();
		System.out.println("saved " + name);
	}

}

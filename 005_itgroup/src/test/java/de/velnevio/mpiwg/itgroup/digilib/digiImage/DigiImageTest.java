package de.velnevio.mpiwg.itgroup.digilib.digiImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.velnevio.mpiwg.berlin.mpdl.stubs.digilib.DigilibServer;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.properties.DigiImagePropertySection;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.properties.DigiImagePropertyTabImageInformation;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.properties.DigiImagePropertyTabImageSize;
import de.velnevio.mpiwg.itgroup.digilib.manipulator.extensions.ZoomAreaManipulator;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The sample page (600 x 450; quadrants red, green, blue, orange) shown through the digilib
 * stand-in, 300 pixels wide.
 */
public class DigiImageTest {

	private HttpServer server;

	private Shell shell;

	private DigiImage image;

	@Before
	public void showSample() throws Exception {
		// Port 0 lets the system pick a free port, so the base url can only be set once the server
		// is up.
		server = DigilibServer.start(0, new File(System.getProperty("exist.home"), "webapp/WEB-INF/dataMpdl/digilib"));
		System.setProperty("digilib.baseurl",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/digitallibrary/servlet/Scaler");
		shell = new Shell(Display.getDefault());
		Composite imageComposite = new Composite(shell, SWT.NONE);
		imageComposite.setLayout(new ImageLayout());
		DigiImageParameter dp = new DigiImageParameter("/permanent/library/sample01/pageimg");
		// dw and dh of 300 bound a box; the 600 x 450 page keeps its aspect, so the width limits
		// it and it comes back 300 x 225.
		dp.setDw(300);
		dp.setDh(300);
		image = new DigiImage(imageComposite, SWT.BORDER, dp);
	}

	@After
	public void stop() {
		shell.dispose();
		server.stop(0);
		System.clearProperty("digilib.baseurl");
	}

	@Test
	public void twoClicksZoomToTheArea() {
		Label label = image.getLabel();
		assertEquals(300, label.getImage().getBounds().width);
		assertEquals(225, label.getImage().getBounds().height);
		// The manipulator takes the pan listener off the label and puts the two-click zoom
		// listener on.
		new ZoomAreaManipulator().run(new DigiImageController(image));
		click(label, 135, 90);
		// The first click adds an overlay as the composite's first child, and the second click
		// goes to it.
		Control overlay = label.getParent().getChildren()[0];
		// the area is drawn from its bottom right corner
		click(overlay, 15, 15);

		// The two corners give x 15..135 and y 15..90 of the 300 x 225 image: wx = 15/300 = 0.05,
		// wy = 15/225, ww = 120/300 = 0.4, wh = 75/225.
		DigiImageParameter dp = image.getParameter();
		assertEquals(0.05f, dp.getWx(), 1e-6f);
		assertEquals(15f / 225, dp.getWy(), 1e-6f);
		assertEquals(0.4f, dp.getWw(), 1e-6f);
		assertEquals(75f / 225, dp.getWh(), 1e-6f);
		assertTrue(overlay.isDisposed());
		// the next request shows pixels 30..270 x 30..180 of the red quadrant, 300 x 188
		ImageData shown = label.getImage().getImageData();
		// The 240 x 150 source area scaled to 300 wide is 187.5 high, shown as 188.
		assertEquals(300, shown.width);
		assertEquals(188, shown.height);
		// Pixel 295, 183 lies near the bottom right of the shown area, still inside the red
		// quadrant; the color's text is the failure message.
		RGB corner = shown.palette.getRGB(shown.getPixel(295, 183));
		assertTrue(corner.toString(), corner.red > 150 && corner.green < 100 && corner.blue < 100);
		// a click pans again, it does not zoom
		assertEquals(1, label.getListeners(SWT.MouseUp).length);
	}

	@Test
	public void tabsShowTheImagesValues() {
		// createControls gets no property sheet page here, so the section takes its widget factory
		// from this override.
		Map<String, String> size = shown(new DigiImagePropertyTabImageSize() {
			public TabbedPropertySheetWidgetFactory getWidgetFactory() {
				return new TabbedPropertySheetWidgetFactory();
			}
		});
		assertEquals("300", size.get("destination image width (pixels)"));
		assertEquals("0", size.get("relative x offset"));
		assertEquals("1", size.get("relative height of the image area (0 <= wh <= 1)"));
		assertEquals(6, size.size());
		Map<String, String> information = shown(new DigiImagePropertyTabImageInformation() {
			public TabbedPropertySheetWidgetFactory getWidgetFactory() {
				return new TabbedPropertySheetWidgetFactory();
			}
		});
		// The information tab reports the original's size, not the 300-wide view.
		assertEquals("600", information.get("original Width"));
		assertEquals("450", information.get("original Height"));
	}

	/**
	 * Zooming to an area, the rubber band dragged on the way, leaves no graphics resource behind but
	 * the image shown.
	 */
	@Test
	public void zoomingLeavesOnlyTheShownImage() {
		Label label = image.getLabel();
		// Tracking starts only here, so the device data lists the graphics objects made from now
		// on and not yet disposed.
		label.getDisplay().setTracking(true);
		new ZoomAreaManipulator().run(new DigiImageController(image));
		click(label, 30, 30);
		Control overlay = label.getParent().getChildren()[0];
		for (int xy = 40; xy <= 60; xy += 10) {
			send(overlay, SWT.MouseMove, xy, xy);
		}
		click(overlay, 60, 60);
		// Any other resource left undisposed by the drag or the overlay would appear in this list
		// beside the label's image.
		assertEquals(Arrays.asList(label.getImage()), Arrays.asList(label.getDisplay().getDeviceData().objects));
	}

	/**
	 * A section that showed this image and then another one edits and redraws only the other.
	 */
	@Test
	public void sectionsEditOnlyTheSelectedImage() {
		DigiImageParameter dp = new DigiImageParameter("/permanent/library/sample01/pageimg");
		dp.setDw(200);
		// The second image shares the composite and starts with dw 200, so an edit that lands on
		// the wrong image shows in the asserts.
		DigiImage other = new DigiImage(image.getLabel().getParent(), SWT.BORDER, dp);
		for (AbstractPropertySection section : new AbstractPropertySection[] { new DigiImagePropertySection() {
			public TabbedPropertySheetWidgetFactory getWidgetFactory() {
				return new TabbedPropertySheetWidgetFactory();
			}
		}, new DigiImagePropertyTabImageSize() {
			public TabbedPropertySheetWidgetFactory getWidgetFactory() {
				return new TabbedPropertySheetWidgetFactory();
			}
		} }) {
			Composite parent = new Composite(shell, SWT.NONE);
			section.createControls(parent, null);
			section.setInput(null, new StructuredSelection(image));
			section.refresh();
			// The section is switched to the other image after showing the first, and from then on
			// its edits must reach only the other.
			section.setInput(null, new StructuredSelection(other));
			section.refresh();
			Image shown = image.getLabel().getImage();
			for (Control row : parent.getChildren()) {
				Control[] cells = ((Composite) row).getChildren();
				// Value rows hold the Text first and the CLabel second; the plain section labels
				// the row by key dw and the size tab by description, so the pattern matches both.
				if (cells.length == 2 && ((CLabel) cells[1]).getText().matches("dw|destination image width.*")) {
					((Text) cells[0]).setText("250");
				} else if (cells.length == 1) {
					click(cells[0], 5, 5);
				}
			}
			assertEquals("300", image.getParameter().createMapFromParameters(null).get("dw"));
			assertEquals("250", other.getParameter().createMapFromParameters(null).get("dw"));
			// The same Image object means the first image was not requested again.
			assertSame(shown, image.getLabel().getImage());
		}
	}

	/**
	 * A click here is a single MouseUp with button 1; no move or down event comes before it.
	 */
	private static void click(Control control, int x, int y) {
		send(control, SWT.MouseUp, x, y);
	}

	private static void send(Control control, int type, int x, int y) {
		Event event = new Event();
		event.x = x;
		event.y = y;
		event.button = 1;
		control.notifyListeners(type, event);
	}

	/** the section's rows for the image: label to value. */
	private Map<String, String> shown(AbstractPropertySection section) {
		// Only two-cell rows are read, with the CLabel text as key and the Text value as value;
		// other rows are skipped, so the size check in the test counts value rows only.
		Composite parent = new Composite(shell, SWT.NONE);
		section.createControls(parent, null);
		section.setInput(null, new StructuredSelection(image));
		section.refresh();
		Map<String, String> rows = new HashMap<String, String>();
		for (Control row : parent.getChildren()) {
			Control[] cells = ((Composite) row).getChildren();
			if (cells.length == 2) {
				rows.put(((CLabel) cells[1]).getText(), ((Text) cells[0]).getText());
			}
		}
		return rows;
	}

}

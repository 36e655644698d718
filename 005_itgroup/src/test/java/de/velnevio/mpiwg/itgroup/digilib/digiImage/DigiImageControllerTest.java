/*
 * Checks how DigiImageController turns a pixel rectangle on the shown image into a new view. The
 * image is a proxy that hands out a real label and parameter and records each method called, and
 * an observer on the shared observable records what it is told.
 */
package de.velnevio.mpiwg.itgroup.digilib.digiImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import de.velnevio.mpiwg.itgroup.digilib.plugin.editors.DigilibLinkEditorObservable;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class DigiImageControllerTest {

	@Test
	public void zoomAreaTakesTheAreaWithinTheView() {
		Shell shell = new Shell(Display.getDefault());
		Label label = new Label(shell, SWT.NONE);
		label.setImage(new Image(shell.getDisplay(), 200, 100));
		DigiImageParameter dp = new DigiImageParameter("x");
		dp.setWx(0.2f);
		dp.setWy(0.1f);
		dp.setWw(0.5f);
		dp.setWh(0.8f);
		List<String> calls = new ArrayList<String>();
		IDigiImage image = (IDigiImage) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IDigiImage.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return method.getName().equals("getLabel") ? label : method.getName().equals("getParameter") ? dp : null;
				});
		List<Object> told = new ArrayList<Object>();
		Observer observer = (o, arg) -> told.add(arg);
		DigilibLinkEditorObservable.INSTANCE.addObserver(observer);
		try {
			new DigiImageController(image).zoomArea(50, 25, 150, 75);
		} finally {
			// The observable is one shared instance, so the observer is removed even when zoomArea
			// throws, and it cannot hear other tests.
			DigilibLinkEditorObservable.INSTANCE.deleteObserver(observer);
			label.getImage().dispose();
			shell.dispose();
		}
		// Each expected value maps pixels of the 200 x 100 label image into the old view: wx = 0.2
		// + 50/200 * 0.5 = 0.325, wy = 0.1 + 25/100 * 0.8 = 0.3, ww = 100/200 * 0.5 = 0.25, wh =
		// 50/100 * 0.8 = 0.4.
		assertEquals(0.325f, dp.getWx(), 1e-6f);
		assertEquals(0.3f, dp.getWy(), 1e-6f);
		assertEquals(0.25f, dp.getWw(), 1e-6f);
		assertEquals(0.4f, dp.getWh(), 1e-6f);
		assertEquals("redraw", calls.get(calls.size() - 1));
		assertEquals(1, told.size());
		assertSame(image, told.get(0));
	}

}

package de.velnevio.mpiwg.itgroup.digilib.digiImage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays the image and its overlays on top of each other: each child gets its preferred size and
 * keeps its location, so a panned label stays where it was dragged.
 */
public class ImageLayout extends Layout {

	/**
	 * The hints are ignored: the size is the widest and the tallest child, so the composite fits
	 * its largest layer, the image.
	 */
	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		Point size = new Point(0, 0);
		for (Control child : composite.getChildren()) {
			Point childSize = child.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			size.x = Math.max(size.x, childSize.x);
			size.y = Math.max(size.y, childSize.y);
		}
		return size;
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		for (Control child : composite.getChildren()) {
			// Only the size is set, never the location, so a child moved by dragging keeps its
			// place on the next layout.
			child.setSize(child.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache));
		}
	}

}

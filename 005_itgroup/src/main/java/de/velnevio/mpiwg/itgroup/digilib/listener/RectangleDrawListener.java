/*
 * Draws a rubber-band rectangle on a label while the mouse moves. On each move it builds a fresh
 * one-bit image the size of the label, with white pixels transparent. It draws a red outline from
 * the fixed start point to the pointer and sets that image on the label.
 */
package de.velnevio.mpiwg.itgroup.digilib.listener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Label;

public class RectangleDrawListener implements MouseMoveListener {

	private int startx;
	private int starty;
	private Label label;
	private GC gc;

	public RectangleDrawListener(Label label,int x,int y){
		this.startx = x;
		this.starty = y;
		this.label=label;
	}

	@Override
	public void mouseMove(MouseEvent e) {
		Color white = label.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		Color red = label.getDisplay().getSystemColor(SWT.COLOR_RED);

		Point size = label.getSize();
		PaletteData palette = new PaletteData(new RGB[] { white.getRGB(),
				red.getRGB() });
		// Depth 1 gives a two-entry palette, so pixel 0 is white, which is made transparent below,
		// and pixel 1 is red.
		ImageData sourceData = new ImageData(size.x, size.y, 1, palette);
		sourceData.transparentPixel = palette.getPixel(white.getRGB());
		Image rectImage = new Image(label.getDisplay(), sourceData);
		
		// The image of the previous move is replaced, so it is disposed.
		Image previous = label.getImage();
		label.setImage(rectImage);
		if (previous != null) {
			previous.dispose();
		}
		gc = new GC(label.getImage());
		gc.setForeground(label.getDisplay().getSystemColor(SWT.COLOR_RED));
		// Width and height are the pointer minus the start. For example, start (10,20) and pointer
		// (60,50) give a 50x30 rectangle.
		gc.drawRectangle(startx,starty,e.x-startx,e.y-starty);
		gc.dispose();
		
		label.redraw();
		label.getParent().redraw();
		
	}

}

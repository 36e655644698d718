/*
 * Lets the user pick a zoom area with two clicks on the image label. The first release records a
 * corner, sets a cross cursor, and lays a transparent overlay label over the image, where a
 * RectangleDrawListener draws the area as the mouse moves. The release on the overlay ends the
 * selection: the controller zooms to the area, this listener is swapped for the image's move
 * listener, the cursor returns to an arrow, and the overlay is disposed. The status goes from
 * NO_CLICK to FIRST_CLICK to SECOND_CLICK, and reset returns it to NO_CLICK.
 */
package de.velnevio.mpiwg.itgroup.digilib.listener;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageController;
import de.velnevio.mpiwg.itgroup.digilib.plugin.editors.DigilibLinkEditorObservable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Label;

public class ZoomAreaRectangleListener implements  MouseListener {

	static int FIRST_CLICK = 1;
	static int SECOND_CLICK = 2;
	static int NO_CLICK = 0;
	/**
	 * Once the status is SECOND_CLICK, mouseUp ignores clicks until reset is called.
	 */
	int status = NO_CLICK;
	
	private Label label = null;
	private Point firstPoint;
	private DigiImageController dc;
	private RectangleDrawListener drawListener;
	private Label rectlabel;

	private ZoomAreaRectangleListener(){
		
	}
	
	public ZoomAreaRectangleListener(DigiImageController dc) {
		this.label = dc.digiImage.getLabel();
		this.dc = dc;
	}

	public void reset() {
		status = NO_CLICK;
	}
	
	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {
	}
	
	public void mouseUp(MouseEvent e) {
		if(status == NO_CLICK){
			handleFirstClick(e);
		}
		else if(status == FIRST_CLICK){
			handleSecondClick(e);
		}		
	}

	private void handleSecondClick(MouseEvent e) {
		status = SECOND_CLICK;
		
		// pass the upper left corner first, whatever direction the area was drawn in
		if(firstPoint.x>e.x & firstPoint.y>e.y){
			dc.zoomArea(e.x, e.y, firstPoint.x, firstPoint.y);
		}else if(firstPoint.x > e.x & firstPoint.y < e.y){
			dc.zoomArea(e.x, firstPoint.y, firstPoint.x, e.y);
		}else if(firstPoint.x < e.x & firstPoint.y > e.y){
			dc.zoomArea(firstPoint.x,e.y,e.x,firstPoint.y);
		}else{
			dc.zoomArea(firstPoint.x, firstPoint.y, e.x, e.y);
		}
		if(drawListener!=null)
			rectlabel.removeMouseMoveListener(drawListener);
		dc.digiImage.getLabel().removeMouseListener(this);
		// Hands the label back to the image's drag listener once the area is chosen.
		dc.digiImage.getLabel().addMouseListener(dc.digiImage.getMoveClickListener());
		DigilibLinkEditorObservable.INSTANCE.setCursorStatus(SWT.CURSOR_ARROW);
	}

	private void handleFirstClick(MouseEvent e) {
		//first click
		firstPoint = new Point(e.x,e.y);
		status = FIRST_CLICK;
		label.redraw();
		
		DigilibLinkEditorObservable.INSTANCE.setCursorStatus(SWT.CURSOR_CROSS);
		
		
		Point size = label.getSize();
		Color white = label.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		Color red = label.getDisplay().getSystemColor(SWT.COLOR_RED);
		
		PaletteData palette = new PaletteData(new RGB[] { white.getRGB(),
				red.getRGB() });
		ImageData sourceData = new ImageData(size.x, size.y, 1, palette);
		sourceData.transparentPixel = palette.getPixel(white.getRGB());
		Image rectImage = new Image(label.getDisplay(), sourceData);
		
		rectlabel = new Label(label.getParent(), SWT.TRANSPARENT); 
		rectlabel.setImage(rectImage);
		rectlabel.setVisible(true);
		rectlabel.setLocation(0, 0); 

		rectlabel.getParent().redraw();
		// The overlay is stacked above the image label, so the following moves and the closing
		// click go to it instead of the label.
		rectlabel.moveAbove(label);
		rectlabel.redraw();
		label.getParent().redraw();
		label.getParent().layout();
		
		drawListener = new RectangleDrawListener(rectlabel,e.x,e.y);
		
		rectlabel.addMouseMoveListener(drawListener);
	
		//We need a new listener that removes the label and the drawListener.
		rectlabel.addMouseListener(new MouseListener() {
			
			public void mouseUp(MouseEvent e) {
				handleSecondClick(e);
				rectlabel.removeMouseMoveListener(drawListener);
				// The overlay and its image are disposed after the zoom, and the parent is laid out
				// again to drop it.
				rectlabel.getImage().dispose();
				rectlabel.dispose();
				label.getParent().layout();
			}
			
			public void mouseDown(MouseEvent e) {
				
			}
			
			public void mouseDoubleClick(MouseEvent arg0) {
				
			}
		});
		
	}


}

package de.velnevio.mpiwg.itgroup.digilib.listener;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageController;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageParameter;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.IDigiImage;
import de.velnevio.mpiwg.itgroup.digilib.plugin.editors.DigilibLinkEditorObservable;
import de.velnevio.mpiwg.itgroup.digilib.plugin.editors.DigilibLinkEditorPart;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Dragging the label pans the view. A press starts moving the label with the pointer. The release
 * turns the label's offset into a shift of wx/wy and puts the label back at 0,0.
 */
public class MoveClickListener implements  MouseListener {

	private Label label = null;
	private int startx;  //point when mouse got pressed
	private int starty;
	private MoveMoveListener moveListener = null;
	private IDigiImage image;

	private MoveClickListener(){
		
	}

	public MoveClickListener(IDigiImage digiImage){
		this.image = digiImage;
		this.label = image.getLabel();
	}
	

	public void mouseDoubleClick(MouseEvent e) {
		
	}
	public void mouseDown(MouseEvent e) {
		startx = e.x;
		starty = e.y;
		// A fresh move listener is attached on every press, and mouseUp detaches it, so the label
		// only follows the pointer while the button is held.
		moveListener = new MoveMoveListener(label, e.x, e.y);
		label.addMouseMoveListener(moveListener);
		
	}
	public void mouseUp(MouseEvent e) {
		IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = win.getActivePage();
		
		DigilibLinkEditorPart dle = ( DigilibLinkEditorPart) page.getActiveEditor();
		
		IDigiImage di = dle.getDigiImage();
		DigiImageController dc = new DigiImageController(di);
		DigiImageParameter dp = di.getParameter();
		if(moveListener!=null)
			label.removeMouseMoveListener(moveListener);
		Rectangle bounds = label.getBounds();
		// Bounds are negated because dragging the label right or down must move the window origin
		// left or up. The label shows the window ww x wh of the image, so the offset is scaled by
		// it. Example: label dragged 100px right on a 500px-wide label with ww = 0.5 gives deltaX =
		// -100/500 * 0.5 = -0.1, so wx drops by 0.1.
		int dx = - bounds.x;
		int dy = - bounds.y;
		int width = bounds.width;
		int height = bounds.height;

		if(dp!=null){
			float wy = dp.getWy();
			float wx = dp.getWx();
			float ww = dp.getWw();
			float wh = dp.getWh();
			
			// label offset relative to the label size, scaled to the window shown
			Float deltaY = new Float(dy)/Float.valueOf(height) * wh;
			Float deltaX = new Float(dx)/Float.valueOf(width) * ww;

			
			float y1 = wy + deltaY;
			float x1 = wx + deltaX;

			// The new origin is clamped to the relative range 0..1.
			y1 = Math.max(y1, 0);
			x1 = Math.max(x1, 0);
			y1 = Math.min(y1, 1);
			x1 = Math.min(x1, 1);
			dp.setWy(y1);
			dp.setWx(x1);

			dc.digiImage.setParameter(dp);
			dc.digiImage.redraw();

			// The label returns to the origin because the redrawn image already includes the
			// shift. Left in place, the offset would be counted again on the next drag.
			bounds.x=0;
			bounds.y=0;
			label.setBounds(bounds);
			label.redraw();
			DigilibLinkEditorObservable.INSTANCE.imageHasChanged(dc.digiImage);
		}
		
	}

}

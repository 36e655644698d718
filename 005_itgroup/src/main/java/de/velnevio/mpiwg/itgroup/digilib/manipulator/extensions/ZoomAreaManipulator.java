package de.velnevio.mpiwg.itgroup.digilib.manipulator.extensions;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageController;
import de.velnevio.mpiwg.itgroup.digilib.listener.ZoomAreaRectangleListener;
import de.velnevio.mpiwg.itgroup.digilib.manipulator.IDigilibImageManipulator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorPart;

/**
 * Zoom to an area: arms the two-click zoom listener on the image in place of panning; the
 * listener gives the image back to panning after the second click.
 */
public class ZoomAreaManipulator implements IDigilibImageManipulator {

	/**
	 * A magnifier icon.
	 */
	public Image createImage(Composite parent) {
		// A new image on every call; whoever receives it must dispose it.
		Image image = new Image(parent.getDisplay(), 24, 24);
		GC gc = new GC(image);
		// Filled with the parent's background so the icon has no visible square around it.
		gc.setBackground(parent.getBackground());
		gc.fillRectangle(0, 0, 24, 24);
		gc.setLineWidth(2);
		gc.drawOval(3, 3, 12, 12);
		gc.setLineWidth(3);
		// The circle spans 3..15, so the handle starts at its lower right and runs out to the
		// corner.
		gc.drawLine(14, 14, 21, 21);
		gc.dispose();
		return image;
	}

	public String getKeyword() {
		return "zoomArea";
	}

	public void run(DigiImageController dc) {
		Label label = dc.digiImage.getLabel();
		// The pan listener comes off first, so the two zoom clicks do not also pan the image.
		label.removeMouseListener(dc.digiImage.getMoveClickListener());
		label.addMouseListener(new ZoomAreaRectangleListener(dc));
	}

	/**
	 * The action hooks do nothing; only run(DigiImageController) acts.
	 */
	public void run(IAction action) {
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
	}

}

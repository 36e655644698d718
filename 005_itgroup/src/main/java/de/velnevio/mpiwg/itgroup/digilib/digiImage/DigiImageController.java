package de.velnevio.mpiwg.itgroup.digilib.digiImage;

import de.velnevio.mpiwg.itgroup.digilib.plugin.editors.DigilibLinkEditorObservable;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Changes the view of a digilib image and tells the editors.
 */
public class DigiImageController {

	/** the image to change. */
	public IDigiImage digiImage;

	public DigiImageController(IDigiImage digiImage) {
		this.digiImage = digiImage;
	}

	/**
	 * Zooms to an area of the shown image: the new window wx, wy, ww, wh is the area within the
	 * current window. Example: on the whole image shown 200 pixels wide, x1 = 50 and x2 = 150 give
	 * wx = 0.25 and ww = 0.5.
	 * 
	 * @param x1
	 *            left edge, in pixels of the shown image
	 * @param y1
	 *            top edge
	 * @param x2
	 *            right edge
	 * @param y2
	 *            bottom edge
	 */
	public void zoomArea(int x1, int y1, int x2, int y2) {
		// Needs an image on the label; the window is measured against its size.
		Rectangle shown = digiImage.getLabel().getImage().getBounds();
		DigiImageParameter dp = digiImage.getParameter();
		// ww and wh are read before any setter runs, since all four new values are relative to the
		// old window.
		float ww = dp.getWw();
		float wh = dp.getWh();
		dp.setWx(dp.getWx() + ww * x1 / shown.width);
		dp.setWy(dp.getWy() + wh * y1 / shown.height);
		dp.setWw(ww * (x2 - x1) / shown.width);
		dp.setWh(wh * (y2 - y1) / shown.height);
		// This also copies the original size into the parameters again.
		digiImage.setParameter(dp);
		digiImage.redraw();
		// The editors are told after the new image is drawn.
		DigilibLinkEditorObservable.INSTANCE.imageHasChanged(digiImage);
	}

}

package de.velnevio.mpiwg.itgroup.digilib.digiImage.properties;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.IDigiImage;

import java.util.Map;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Text;

/**
 * A listener to redraw a givne {@link IDigiImage}.
 * 
 * 
 */
public class RedrawButtonListener implements MouseListener {

	/** the digiImage to redraw. */
	private IDigiImage digiImage;

	/**
	 * Constructor.
	 * 
	 * @param digiImage
	 *            the image to redraw
	 * @param map
	 *            the textfields; not used.
	 */
	public RedrawButtonListener(IDigiImage digiImage, Map<String, Text> map) {
		// The map is deliberately ignored; only the image is kept.
		this.digiImage = digiImage;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
	 */
	public void mouseDoubleClick(MouseEvent e) {
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
	 */
	public void mouseDown(MouseEvent e) {
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)
	 */
	public void mouseUp(MouseEvent e) {
		// Redraws on mouse release, using the parameters the text fields have already stored.
		this.digiImage.redraw();
	}

}

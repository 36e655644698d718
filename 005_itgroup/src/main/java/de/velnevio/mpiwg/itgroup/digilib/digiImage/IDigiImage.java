package de.velnevio.mpiwg.itgroup.digilib.digiImage;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.properties.DigiImageProperties;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Label;

/**
 * A digilib image shown in a label. It is its own selection provider, so the property sheet
 * follows it.
 */
public interface IDigiImage extends ISelectionProvider {

	/** the parameters of the shown view. */
	public DigiImageParameter getParameter();

	/**
	 * In DigiImage this also gives the parameters the original size of the image.
	 */
	public void setParameter(DigiImageParameter parameter);

	/** fetches the image for the current parameters and shows it. */
	public void redraw();

	/**
	 * The label showing the image; the size of its image is what zoomArea measures against.
	 */
	public Label getLabel();

	/** the listener that pans the image while no other tool is armed. */
	public MouseListener getMoveClickListener();

	/** the properties of this image for the property sheet. */
	@SuppressWarnings("rawtypes")
	public DigiImageProperties getAdapter(Class adapter);

}

package de.velnevio.mpiwg.itgroup.digilib.digiImage.properties;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.IDigiImage;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * A simple listener for the property tab.
 * 
 */
public class DigiImagePropertyListener implements ModifyListener {

	/** the key which belongs to the text beeing listened for. */
	private String key;

	/** the digiImage which's key has to be changed. */
	private IDigiImage digiImage;

	/**
	 * Constructor.
	 * 
	 * @param key
	 *            the key whicht belongs to the text which is listened for.
	 * @param digiImage
	 *            the digiImage whose parameter is changed.
	 */
	public DigiImagePropertyListener(String key, IDigiImage digiImage) {
		this.key = key;
		this.digiImage = digiImage;
	}

	/**
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	public void modifyText(ModifyEvent event) {
		// The properties adapter is fetched on every edit rather than cached, so it always refers
		// to the image's current state.
		DigiImageProperties properties = digiImage.getAdapter(IPropertySource.class);
		// Hole Text aus source
		Text t = (Text) event.getSource();
		String value = t.getText();
		System.out.println(value);
		// The value is stored without a redraw, so typing does not trigger rendering; the redraw
		// button applies it.
		properties.setPropertyValueNoDraw(key, value);
	}

}

package de.velnevio.mpiwg.itgroup.digilib.digiImage.properties;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageParameter;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.IDigiImage;

import java.util.Map;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * These properties can be displayed in a property sheet.
 *
 */
public class DigiImageProperties implements IPropertySource {

	/** the DigiImage to observe. */
	private IDigiImage digiImage;

	/**
	 * Constructor.
	 * 
	 * @param digiImage
	 *            the DigiImage to observe.
	 */
	public DigiImageProperties(IDigiImage digiImage) {
		this.digiImage = digiImage;
	}

	/**
	 * Not needed.
	 * 
	 * @see org.eclipse.ui.views.properties.IPropertySource#getEditableValue()
	 */
	public Object getEditableValue() {
		return null;
	}

	/**
	 * Delivers a IPropertyDescriptor Array. The IPropertyDescriptor contains
	 * all keys of the DigiImageParameter Hashmap.
	 * 
	 * @see de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageParameter#createMapFromParameters
	 * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyDescriptors()
	 */
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// A fresh map is built on every call, so the descriptors always mirror the keys the
		// current parameter object reports.
		Map<String, String> parameters = digiImage.getParameter().createMapFromParameters(null);
		// The array is sized from the key set, and the loop fills each slot exactly once, so no
		// entry is left null.
		IPropertyDescriptor[] propertyDescriptors = new IPropertyDescriptor[parameters.keySet().size()];
		int i = 0;
		for (String key : parameters.keySet()) {
			// The key serves as both the descriptor id and its display name, so getPropertyValue
			// receives the same key back.
			TextPropertyDescriptor des = new TextPropertyDescriptor(key, key);
			propertyDescriptors[i] = des;
			des.setCategory("Image parameters");
			i++;
		}
		return propertyDescriptors;
	}

	/**
	 * Delivers the value of the given key.
	 * 
	 * @param id
	 *            the key to look for.
	 * @return the value of the given key in form of a String.
	 * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.lang.Object)
	 */
	public Object getPropertyValue(Object id) {
		Map<String, String> parameters = digiImage.getParameter().createMapFromParameters(null);
		// Returns null for an id that is not a parameter key.
		return parameters.get(id);
	}

	/**
	 * Not needed.
	 * 
	 * @see org.eclipse.ui.views.properties.IPropertySource#isPropertySet(java.lang.Object)
	 */
	public boolean isPropertySet(Object id) {
		return false;
	}

	/**
	 * Not needed.
	 * 
	 * @see org.eclipse.ui.views.properties.IPropertySource#resetPropertyValue(java.lang.Object)
	 */
	public void resetPropertyValue(Object id) {
		// do nothing
	}

	/**
	 * Updates the given key with the given value.
	 * 
	 * @param id
	 *            the key to look for. The key must be a String.
	 * @param value
	 *            the value to set. Must be a String to fit into the Digilib
	 *            parameters.
	 * @see org.eclipse.ui.views.properties.IPropertySource#setPropertyValue(java.lang.Object,
	 *      java.lang.Object)
	 */
	public void setPropertyValue(Object id, Object value) {
		// The edit is applied to a copy, and a new DigiImageParameter is built from it, replacing
		// the image's parameter object as a whole.
		Map<String, String> parameters = digiImage.getParameter().createMapFromParameters(null);
		String oldValue = parameters.get(id);
		// Skipping equal values avoids a needless redraw. The id must be a known key, because a
		// missing key yields a null oldValue and this call then throws.
		if(oldValue.equals(value)) {
			return;
		}
		parameters.put((String) id, (String) value);
		// The parameter must be replaced before redraw so that the image is drawn with the new
		// value.
		digiImage.setParameter(new DigiImageParameter(parameters));
		digiImage.redraw();
	}

	/**
	 * Updates the given key with the given value. DO NOT redraw the image.
	 * 
	 * @param id
	 *            the key to look for. The key must be a String.
	 * @param value
	 *            the value to set. Must be a String to fit into the Digilib
	 *            parameters.
	 * @see org.eclipse.ui.views.properties.IPropertySource#setPropertyValue(java.lang.Object,
	 *      java.lang.Object)
	 */
	public void setPropertyValueNoDraw(Object id, Object value) {
		// Same steps as setPropertyValue without the redraw; meant for per-keystroke updates from
		// text fields.
		Map<String, String> parameters = digiImage.getParameter().createMapFromParameters(null);
		String oldValue = parameters.get(id);
		if(oldValue.equals(value)) {
			return;
		}
		parameters.put((String) id, (String) value);
		digiImage.setParameter(new DigiImageParameter(parameters));
	}

}

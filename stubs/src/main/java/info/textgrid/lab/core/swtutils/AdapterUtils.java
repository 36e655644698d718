package info.textgrid.lab.core.swtutils;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Stands in for TextGridLab's AdapterUtils: adapts an object to a type, as itself or through
 * IAdaptable.
 */
public class AdapterUtils {

	/**
	 * @return the object if it is of the type, else what it adapts to, or null.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object getAdapter(Object adaptable, Class adapter) {
		if (adapter.isInstance(adaptable)) {
			return adaptable;
		}
		if (adaptable instanceof IAdaptable) {
			return ((IAdaptable) adaptable).getAdapter(adapter);
		}
		return null;
	}

}

/*
 * Loads image manipulators once, from extensions of the DigilibImageManipulation point, into the
 * eagerly created INSTANCE. It serves them as a list or by keyword.
 */
package de.velnevio.mpiwg.itgroup.digilib.manipulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class DigilibImageManipulatorProvider {

	public static DigilibImageManipulatorProvider INSTANCE = new DigilibImageManipulatorProvider();
	private List<IDigilibImageManipulator> manipulators;
	private HashMap<String,IDigilibImageManipulator> manipulatorsByKeyword;

	private DigilibImageManipulatorProvider() {
		manipulators = new ArrayList<IDigilibImageManipulator>();
		manipulatorsByKeyword = new HashMap<String,IDigilibImageManipulator>();
		IConfigurationElement[] configs = Platform.getExtensionRegistry().getConfigurationElementsFor("de.velnevio.mpiwg.itgroup.digilib.core", "DigilibImageManipulation");
		for (IConfigurationElement e : configs) {
			Object o = null;
			try {
				// An extension whose class cannot be created is logged and skipped.
				o = e.createExecutableExtension("class");
			} catch (CoreException e1) {
				e1.printStackTrace();
				continue;
			}
			if (o != null) {
				IDigilibImageManipulator dim = (IDigilibImageManipulator) o;

				manipulators.add(dim);
				// Two manipulators with the same keyword both stay in the list, but the later one
				// replaces the earlier one in the map.
				manipulatorsByKeyword.put(dim.getKeyword(), dim);
			}
		}
		
	}
	
	public List<IDigilibImageManipulator> getAllManipulators() {
		return manipulators;
	}
	
	public IDigilibImageManipulator getManipulator(String keyword) {
		// Returns null for a keyword that no manipulator registered.
		return manipulatorsByKeyword.get(keyword);
	}

	


}

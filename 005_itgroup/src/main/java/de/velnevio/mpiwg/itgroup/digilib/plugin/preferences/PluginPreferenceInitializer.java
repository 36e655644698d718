package de.velnevio.mpiwg.itgroup.digilib.plugin.preferences;

import de.velnevio.mpiwg.itgroup.digilib.core.plugin.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PluginPreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences
	 * ()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// This default applies only while the store has no user-set value for baseUrl_id.
		store.setDefault(PluginPreferencePage.baseUrl_id, getDefaultBaseUrl());
	}

	/**
	 * The default Scaler: the system property digilib.baseurl, else the outside host.
	 */
	public static String getDefaultBaseUrl() {
		return System.getProperty("digilib.baseurl", "http://scaler-host.example/digitallibrary/servlet/Scaler");
	}

}

/*
 * Preference page with one text field that edits the digilib base URL, stored under the key
 * "baseurl". init connects the page to the plugin's preference store, and the field editor is laid
 * out in GRID style.
 */
package de.velnevio.mpiwg.itgroup.digilib.plugin.preferences;

import de.velnevio.mpiwg.itgroup.digilib.core.plugin.Activator;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PluginPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	public static String baseUrl_id = "baseurl";

	public void init(IWorkbench workbench) {
		this.setPreferenceStore(Activator.getDefault().getPreferenceStore());  
		
	}
	public PluginPreferencePage() {
            super(GRID);         
	}

	@Override
	protected void createFieldEditors() {
		addField(new StringFieldEditor(baseUrl_id, "digilib base url", getFieldEditorParent())); 

		
	}


}

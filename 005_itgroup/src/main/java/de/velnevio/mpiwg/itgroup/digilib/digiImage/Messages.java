/*
 * Loads the editor's texts when the class is first used: the static block has NLS fill each public
 * static String field from messages.properties in this package, matching field name to key.
 */
package de.velnevio.mpiwg.itgroup.digilib.digiImage;

import org.eclipse.osgi.util.NLS;

/**
 * The editor's texts, from messages.properties beside this class.
 */
public class Messages extends NLS {

	private static final String BUNDLE_NAME = "de.velnevio.mpiwg.itgroup.digilib.digiImage.messages"; //$NON-NLS-1$

	public static String DiglibLinkEditor_Save_As_What;
	public static String DiglibLinkEditor_TextGridRep;
	public static String DiglibLinkEditor_Local_File;
	public static String DiglibLinkEditor_Cancel;
	public static String DiglibLinkEditor_Save_as_TextGrid_Title;
	public static String DiglibLinkEditor_Save_to_Target_Project;
	public static String DigilibLinkEditor_Title_Validation_Warning;
	public static String DiglibLinkEditor_Saving_x;
	public static String DiglibLinkEditor_SaveImportSpecAsTitle;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, as the class only holds static fields.
	 */
	private Messages() {
	}

}

package de.velnevio.mpiwg.itgroup.digilib.digiImage.properties;

/**
 * This tab describes the relations between the paremters concerning the destination
 * displays resolution .
 * 
 */
public class DigiImagePropertyTabImageDPI extends DigiImagePropertyTabImageSize {

	@Override
	protected String getLabelString() {
		// Each entry has the form "key:label"; only keys that the parameter map also contains get
		// a row.
		return "ddpi:resolution of client display;ddpix:resolution of client display in x direction;ddpiy:resolution of client display in y direction";
	}

}

package de.velnevio.mpiwg.itgroup.digilib.digiImage.properties;

/**
 * This tab describes some parameters concerning color operations.
 * 
 */
public class DigiImagePropertyTabImageColor extends DigiImagePropertyTabImageSize {

	@Override
	protected String getLabelString() {
		// Each entry has the form "key:label". The trailing ";" yields an empty piece, which
		// parseLabelString drops.
		return "rgbm:modify color by multiplication;rgba:modify color by addition;brgt:change brightness of image;cont:change contrast of the image;";
	}

}

package de.velnevio.mpiwg.itgroup.digilib.digiImage.properties;

/**
 * This tab contain informations about image rotation. It describes the meaning of the
 * parameter rot, which is the image rotation angle in degrees, and of the mode flags mo.
 * 
 */
public class DigiImagePropertyTabImageRotMirror extends DigiImagePropertyTabImageSize {

	@Override
	protected String getLabelString() {
		// Labels must not contain ":" or ";", because parseLabelString would then split them and
		// drop the entry.
		return "rot:rotate image. Rotation angle is given in degrees;mo:flags for the mode of operation";
	}

}

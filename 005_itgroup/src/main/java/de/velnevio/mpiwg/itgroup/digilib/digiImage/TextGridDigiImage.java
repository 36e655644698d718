package de.velnevio.mpiwg.itgroup.digilib.digiImage;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

/**
 * A digilib image of a TextGrid object: fn is the object's uri, and every request carries the
 * session id (sid) the image server reads the object with.
 */
public class TextGridDigiImage extends DigiImage {

	public TextGridDigiImage(Composite parent, int style, DigiImageParameter parameter, String sid) {
		// Map.of throws a NullPointerException on a null sid, so a TextGrid image cannot be built
		// without a session.
		super(parent, style, parameter, Map.of("sid", sid));
	}

}

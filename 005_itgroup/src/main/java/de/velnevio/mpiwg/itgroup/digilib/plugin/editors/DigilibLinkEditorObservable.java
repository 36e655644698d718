package de.velnevio.mpiwg.itgroup.digilib.plugin.editors;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.IDigiImage;

import java.util.Observable;

/**
 * Tells the open editors about their images: a changed image (an IDigiImage) or a cursor to show
 * (an Integer, an SWT.CURSOR_ constant).
 */
public class DigilibLinkEditorObservable extends Observable {

	/**
	 * One shared instance: every observer hears about the images of all editors.
	 */
	public static final DigilibLinkEditorObservable INSTANCE = new DigilibLinkEditorObservable();

	private DigilibLinkEditorObservable() {
	}

	public void imageHasChanged(IDigiImage digiImage) {
		// Without setChanged, notifyObservers tells no one.
		setChanged();
		notifyObservers(digiImage);
	}

	public void setCursorStatus(int cursor) {
		setChanged();
		// Boxing lets observers tell a cursor from an image by the type of the argument.
		notifyObservers(Integer.valueOf(cursor));
	}

}

/*
 * An image action added through an extension: getKeyword is its lookup key, run applies it to a
 * controller, and createImage gives the image shown for it.
 */
package de.velnevio.mpiwg.itgroup.digilib.manipulator;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageController;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorActionDelegate;

public interface IDigilibImageManipulator extends IEditorActionDelegate {

	
	public Image createImage(Composite parent);
	
	public String getKeyword();
	
	public void run(DigiImageController dc);
	
}

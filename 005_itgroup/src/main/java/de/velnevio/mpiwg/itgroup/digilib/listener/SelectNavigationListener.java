/*
 * Runs a navigation action chosen by keyword when a label is clicked. On mouse release it looks up
 * the manipulator registered under the keyword, applies it to the image controller, and replaces
 * the label's image with the one the action creates.
 */
package de.velnevio.mpiwg.itgroup.digilib.listener;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageController;
import de.velnevio.mpiwg.itgroup.digilib.manipulator.DigilibImageManipulatorProvider;
import de.velnevio.mpiwg.itgroup.digilib.manipulator.IDigilibImageManipulator;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class SelectNavigationListener implements MouseListener {

	private String keyword;
	private DigiImageController dc;
	private Label label;

	
	public  SelectNavigationListener(String keyword, DigiImageController dc, Label label) {
		this.dc = dc;
		this.keyword= keyword;
		this.label = label;
	}
	
	public void handleEvent(Event event) {
		System.out.println(event);
	}

	public void mouseDoubleClick(MouseEvent e) {
		
	}

	public void mouseDown(MouseEvent e) {
		
	}

	public void mouseUp(MouseEvent e) {
		// The keyword must match one that the provider has in its keyword map.
		IDigilibImageManipulator action = DigilibImageManipulatorProvider.INSTANCE.getManipulator(this.keyword);
		action.run(dc);
		label.setImage(action.createImage(label.getParent()));
	}

}

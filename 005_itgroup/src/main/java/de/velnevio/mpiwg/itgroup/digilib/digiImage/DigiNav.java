package de.velnevio.mpiwg.itgroup.digilib.digiImage;

import de.velnevio.mpiwg.itgroup.digilib.listener.SelectNavigationListener;
import de.velnevio.mpiwg.itgroup.digilib.manipulator.DigilibImageManipulatorProvider;
import de.velnevio.mpiwg.itgroup.digilib.manipulator.IDigilibImageManipulator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The navigation beside an image: one button for each manipulator contributed to the
 * DigilibImageManipulation extension point. A click runs it on the image.
 */
public class DigiNav extends Composite {

	public DigiNav(Composite parent, int style, DigiImageController dc) {
		super(parent, style);
		// The buttons are stacked one above the other.
		setLayout(new RowLayout(SWT.VERTICAL));
		// The buttons follow the provider's order; with no manipulators the navigation stays
		// empty.
		for (IDigilibImageManipulator manipulator : DigilibImageManipulatorProvider.INSTANCE.getAllManipulators()) {
			Label button = new Label(this, SWT.BORDER);
			button.setImage(manipulator.createImage(this));
			button.setToolTipText(manipulator.getKeyword());
			// The keyword both labels the button and tells the listener which manipulator to run.
			button.addMouseListener(new SelectNavigationListener(manipulator.getKeyword(), dc, button));
		}
	}

}

package de.velnevio.mpiwg.itgroup.digilib.digiImage.properties;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImage;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageParameter;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.IDigiImage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * 
 *         This section shows all parameters of a DigiImage.
 */
public class DigiImagePropertySection extends AbstractPropertySection {

	private IDigiImage digiImage;

	/**
	 * One text field per parameter key, filled in createControls and read by setInput and refresh.
	 */
	private Map<String, Text> texts = new HashMap<String, Text>();

	/**
	 * Listeners are kept by key so that refresh can detach and reattach the same instance.
	 */
	private Map<String, ModifyListener> listeners = new HashMap<String, ModifyListener>();

	private Button button;

	private RedrawButtonListener redrawListener;

	/**
	 * This will be called when the section is created.
	 * 
	 * @see org.eclipse.ui.views.properties.tabbed.AbstractPropertySection#createControls(org.eclipse.swt.widgets.Composite,
	 *      org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// The widget factory used below is available only after the super call.
		super.createControls(parent, aTabbedPropertySheetPage);
		// HACK to get the labels of a parameter object
		DigiImageParameter dp = new DigiImageParameter("");

		// first some layout settings
		GridLayout gridLayout = new GridLayout(1, false);
		parent.setLayout(gridLayout);

		// create for each parameter a row in this composite
		for (String key : dp.createMapFromParameters(null).keySet()) {
			Composite composite = getWidgetFactory().createFlatFormComposite(parent);

			// now create the text
			Text t = getWidgetFactory().createText(composite, "");
			texts.put(key, t);
			FormData data = new FormData();
			// The text starts 85 pixels from the left edge, and the label fills the space to its
			// left.
			data.left = new FormAttachment(0, 85);
			data.right = new FormAttachment(100, 0);
			data.top = new FormAttachment(0, 4);
			t.setLayoutData(data);

			// and create a label for each row
			CLabel labelLabel = getWidgetFactory().createCLabel(composite, key);
			data = new FormData();
			data.left = new FormAttachment(0, 0);
			// The label ends 5 pixels before the text and is centred vertically on it.
			data.right = new FormAttachment(t, -5);
			data.top = new FormAttachment(t, 0, SWT.CENTER);
			labelLabel.setLayoutData(data);
		}

		// Ok ... lets add a redraw button. Button click will result in calling a redraw
		// of the digiImage.
		Composite composite = getWidgetFactory().createFlatFormComposite(parent);
		// create a button to click for redraw
		button = getWidgetFactory().createButton(composite, "redraw", SWT.NONE);

	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// Assertions only run with -ea; otherwise a wrong selection fails at the casts below.
		assert IStructuredSelection.class.isInstance(selection) : "wrong instance type";
		Object input = ((IStructuredSelection) selection).getFirstElement();
		assert DigiImage.class.isInstance(input) : "wrong instance type for input";
		this.digiImage = (IDigiImage) input;

		// Add for each text of a parameter a new ModifyListener. Will be called when the
		// text changed.
		for (String key : this.digiImage.getParameter().createMapFromParameters(null).keySet()) {
			ModifyListener listener = new DigiImagePropertyListener(key, digiImage);
			texts.get(key).addModifyListener(listener);
			// The listener of the image selected before is detached, so edits reach only this one.
			ModifyListener previous = listeners.put(key, listener);
			if (previous != null) {
				texts.get(key).removeModifyListener(previous);
			}
		}

		// Add a MouseListener for the redraw Button, in place of the one of the image selected before.
		if (redrawListener != null) {
			this.button.removeMouseListener(redrawListener);
		}
		redrawListener = new RedrawButtonListener(digiImage, this.texts);
		this.button.addMouseListener(redrawListener);

	}

	/**
	 * This will be called on {@link org.eclipse.ui.views.properties.PropertySheet}. I
	 * replaces all sheet entries with the actual Paremter values of the DigiImage.
	 * 
	 * @see org.eclipse.ui.views.properties.tabbed.AbstractPropertySection#refresh()
	 */
	@Override
	public void refresh() {
		// work with the digiImagePropoerties
		DigiImageProperties properties = digiImage.getAdapter(IPropertySource.class);
		// now refresh all key-tuples. Fill them with the parameter-values of the
		// DigiImage.
		for (String key : this.texts.keySet()) {
			// The listener is detached while the text is set so that the programmatic update does
			// not write back into the image.
			Text labelText = this.texts.get(key);
			labelText.removeModifyListener(listeners.get(key));
			labelText.setText((String) properties.getPropertyValue(key));
			labelText.addModifyListener(listeners.get(key));
		}
		super.refresh();
	}

}

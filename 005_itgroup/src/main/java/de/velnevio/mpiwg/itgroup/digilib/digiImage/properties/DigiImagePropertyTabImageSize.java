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
 *         This tab shows the parameters described by {@link #getLabelString()}, by
 *         default those concerning the image size.
 */
public class DigiImagePropertyTabImageSize extends AbstractPropertySection {

	/**
	 * Pixel offset of the text fields from the left edge; the labels fill the space before it.
	 */
	private int LABEL_WIDTH = 255;

	private IDigiImage digiImage;

	private Map<String, Text> texts = new HashMap<String, Text>();

	private Map<String, ModifyListener> listeners = new HashMap<String, ModifyListener>();

	private Button button;

	private RedrawButtonListener redrawListener;
	
	/**
	 * Delivers the shown parameters as "key:label" pairs separated by ";".
	 */
	protected String getLabelString() {
		// Subclasses override this to pick which parameters the tab shows. Keys missing from the
		// parameter map are ignored.
		return "wh:relative height of the image area (0 <= wh <= 1);dw:destination image width (pixels);ws:additional scaling factor;wy:relative y offset;wx:relative x offset;dh:destination image height (pixels)";
	}

	/**
	 * Splits "a:x;b:y" into {a=x, b=y}. Pieces without exactly one ":" are skipped, and a
	 * duplicate key keeps the later label.
	 */
	private Map<String, String> parseLabelString() {
		String labelString = getLabelString();
		HashMap<String, String> ret = new HashMap<String, String>();
		String[] splitted = labelString.split(";");
		for (int i = 0; i < splitted.length; i++) {
			String entry = splitted[i];
			String[] values = entry.split(":");
			if (values.length == 2) {
				ret.put(values[0], values[1]);
			}
		}
		return ret;
	}

	/**
	 * This will be called when the section is created.
	 * 
	 * @see org.eclipse.ui.views.properties.tabbed.AbstractPropertySection#createControls(org.eclipse.swt.widgets.Composite,
	 *      org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Map<String, String> labels = parseLabelString();
		
		// HACK to get the labels of a parameter object
		DigiImageParameter dp = new DigiImageParameter("");

		// first some layout settings
		GridLayout gridLayout = new GridLayout(1, false);
		parent.setLayout(gridLayout);

		// create for each described parameter a row in this composite
		for (String key : dp.createMapFromParameters(null).keySet()) {
			// Only keys described by getLabelString get a row; the same filter in setInput keeps
			// texts and listeners aligned.
			if (labels.containsKey(key)) {
				Composite composite = getWidgetFactory().createFlatFormComposite(parent);

				// now create the text
				Text t = getWidgetFactory().createText(composite, "");
				texts.put(key, t);
				FormData data = new FormData();
				data.left = new FormAttachment(0, LABEL_WIDTH);
				data.right = new FormAttachment(100, 0);
				data.top = new FormAttachment(0, 4);
				t.setLayoutData(data);

				// and create a label for each row
				CLabel labelLabel = getWidgetFactory().createCLabel(composite, labels.get(key));
				data = new FormData();
				data.left = new FormAttachment(0, 0);
				data.right = new FormAttachment(t, -5);
				data.top = new FormAttachment(t, 0, SWT.CENTER);
				labelLabel.setLayoutData(data);
			}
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

		assert IStructuredSelection.class.isInstance(selection) : "wrong instance type";
		Object input = ((IStructuredSelection) selection).getFirstElement();
		assert DigiImage.class.isInstance(input) : "wrong instance type for input";
		this.digiImage = (IDigiImage) input;

		// Add for each text of a parameter a new ModifyListener. Will be called when the
		// text changed.
		Map<String, String> labels = parseLabelString();
		for (String key : this.digiImage.getParameter().createMapFromParameters(null).keySet()) {
			// The same label filter as createControls is applied, so texts.get finds a field for
			// each key.
			if (labels.containsKey(key)) {
				ModifyListener listener = new DigiImagePropertyListener(key, digiImage);
				texts.get(key).addModifyListener(listener);
				// The listener of the image selected before is detached, so edits reach only this one.
				ModifyListener previous = listeners.put(key, listener);
				if (previous != null) {
					texts.get(key).removeModifyListener(previous);
				}
			}
		}

		// Add a MouseListener for the redraw Button, in place of the one of the image selected before.
		if (redrawListener != null) {
			button.removeMouseListener(redrawListener);
		}
		redrawListener = new RedrawButtonListener(digiImage, texts);
		button.addMouseListener(redrawListener);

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
		for (String key : texts.keySet()) {
			Text labelText = texts.get(key);
			// The listener is detached while the text is set so that the programmatic fill does
			// not write back into the image.
			labelText.removeModifyListener(listeners.get(key));
			// The value must not be null for a shown key; the cast assumes a String.
			labelText.setText((String) properties.getPropertyValue(key));
			labelText.addModifyListener(listeners.get(key));
		}
		super.refresh();
	}

}

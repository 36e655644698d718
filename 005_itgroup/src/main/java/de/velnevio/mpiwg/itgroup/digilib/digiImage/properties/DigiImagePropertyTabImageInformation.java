/*
 * Shows a selected DigiImage's original height and width as two read-only text rows in a tabbed
 * property sheet section. createControls builds the rows and records each text field in the texts
 * map under "originalHeight" or "originalWidth". setInput stores the selected image. refresh then
 * reads that image's parameter and writes both sizes into the fields. So refresh shows values only
 * after setInput has supplied an image.
 */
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
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class DigiImagePropertyTabImageInformation extends AbstractPropertySection {

	/**
	 * Pixel offset from the composite's left edge where each text field begins; the label takes
	 * the space to its left and ends 5 pixels before the field.
	 */
	private int LABEL_WIDTH = 255;

	private IDigiImage digiImage;

	private Map<String, Text> texts = new HashMap<String, Text>();

	private Map<String, ModifyListener> listeners = new HashMap<String, ModifyListener>();

	private Button button;

	/**
	 * This will be called when the section is created.
	 * 
	 * @see org.eclipse.ui.views.properties.tabbed.AbstractPropertySection#createControls(org.eclipse.swt.widgets.Composite,
	 *      org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		// first some layout settings
		GridLayout gridLayout = new GridLayout(1, false);
		parent.setLayout(gridLayout);

		// one row for the original height and one for the original width
		Composite heightComposite = getWidgetFactory().createFlatFormComposite(parent);
		Text heightText = getWidgetFactory().createText(heightComposite, "");
		// This key must match the one refresh looks up; with any other key refresh would get null
		// from the map and fail when it calls setText.
		this.texts.put("originalHeight", heightText);
		FormData heightData = new FormData();
		heightData.left = new FormAttachment(0, LABEL_WIDTH);
		heightData.right = new FormAttachment(100, 0);
		heightData.top = new FormAttachment(0, 4);
		heightText.setLayoutData(heightData);
		CLabel heightLabel = getWidgetFactory().createCLabel(heightComposite,
				"original Height");
		heightData = new FormData();
		heightData.left = new FormAttachment(0, 0);
		heightData.right = new FormAttachment(heightText, -5);
		// Centres the label vertically on the text field rather than aligning their top edges.
		heightData.top = new FormAttachment(heightText, 0, SWT.CENTER);
		heightLabel.setLayoutData(heightData);

		Composite widthComposite = getWidgetFactory().createFlatFormComposite(parent);
		Text widthText = getWidgetFactory().createText(widthComposite, "");
		this.texts.put("originalWidth", widthText);
		FormData widthData = new FormData();
		widthData.left = new FormAttachment(0, LABEL_WIDTH);
		widthData.right = new FormAttachment(100, 0);
		widthData.top = new FormAttachment(0, 4);
		widthText.setLayoutData(widthData);
		CLabel widthLabel = getWidgetFactory().createCLabel(widthComposite,
				"original Width");
		widthData = new FormData();
		widthData.left = new FormAttachment(0, 0);
		widthData.right = new FormAttachment(widthText, -5);
		widthData.top = new FormAttachment(widthText, 0, SWT.CENTER);
		widthLabel.setLayoutData(widthData);

	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);

		// These assertions run only when assertions are enabled; without them a wrong selection or
		// element type fails with ClassCastException at the casts.
		assert IStructuredSelection.class.isInstance(selection) : "wrong instance type";
		Object input = ((IStructuredSelection) selection).getFirstElement();
		assert DigiImage.class.isInstance(input) : "wrong instance type for input";
		this.digiImage = (IDigiImage) input;

	}

	/**
	 * This will be called on {@link org.eclipse.ui.views.properties.PropertySheet}. I
	 * replaces all sheet entries with the actual Paremter values of the DigiImage.
	 * 
	 * @see org.eclipse.ui.views.properties.tabbed.AbstractPropertySection#refresh()
	 */
	@Override
	public void refresh() {
		// Skips the update when no image has been set yet, leaving both fields with the empty text
		// they were created with.
		if (digiImage != null) {
			DigiImageParameter parameter = digiImage.getParameter();
			Text labelText = this.texts.get("originalHeight");
			// String.valueOf turns the original height into its text form, for example 1200
			// becomes "1200".
			labelText.setText(String.valueOf(parameter.getOriginalHeight()));
			// Making the field read-only on each refresh keeps the user from editing a value that
			// this section never writes back to the image.
			labelText.setEditable(false);
			labelText = this.texts.get("originalWidth");
			labelText.setText(String.valueOf(parameter.getOriginalWidth()));
			labelText.setEditable(false);

			super.refresh();
		}
	}

}

package de.velnevio.mpiwg.itgroup.digilib.digiImage;

import de.velnevio.mpiwg.itgroup.digilib.core.plugin.Activator;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.properties.DigiImageProperties;
import de.velnevio.mpiwg.itgroup.digilib.listener.MoveClickListener;
import de.velnevio.mpiwg.itgroup.digilib.plugin.preferences.PluginPreferenceInitializer;
import de.velnevio.mpiwg.itgroup.digilib.plugin.preferences.PluginPreferencePage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * A digilib image: a label showing what the Scaler at the preference baseurl answers for the
 * parameters, fetched again on every redraw. Dragging the label pans the view. The original size is
 * asked of the Scaler once, as the whole image unscaled (mo=clip).
 */
public class DigiImage implements IDigiImage {

	private Label label;

	private DigiImageParameter parameter;

	private MouseListener moveClickListener;

	/** request parameters sent beside the view's, e.g. a session id. */
	private Map<String, String> extra;

	/**
	 * 0 until the Scaler has answered the whole-image request, and stays 0 if it never does.
	 */
	private int originalWidth;

	private int originalHeight;

	/**
	 * Starts empty rather than null.
	 */
	private ISelection selection = StructuredSelection.EMPTY;

	private ListenerList<ISelectionChangedListener> selectionListeners = new ListenerList<ISelectionChangedListener>();

	/**
	 * Creates the label in parent and shows the image.
	 * 
	 * @param style
	 *            the label's style.
	 */
	public DigiImage(Composite parent, int style, DigiImageParameter parameter) {
		this(parent, style, parameter, new LinkedHashMap<String, String>());
	}

	/**
	 * @param extra
	 *            request parameters to send beside the view's.
	 */
	protected DigiImage(Composite parent, int style, DigiImageParameter parameter, Map<String, String> extra) {
		this.extra = extra;
		label = new Label(parent, style);
		moveClickListener = new MoveClickListener(this);
		label.addMouseListener(moveClickListener);
		// The original size is asked with only fn, pn and mo=clip, so no window or scale of the
		// view crops it.
		Map<String, String> view = parameter.createMapFromParameters(null);
		Map<String, String> whole = new LinkedHashMap<String, String>();
		whole.put("fn", view.get("fn"));
		whole.put("pn", view.get("pn"));
		whole.put("mo", "clip");
		// If the Scaler cannot be read, the size stays 0 and the view is still set up.
		try (InputStream in = open(whole)) {
			ImageData data = new ImageData(in);
			originalWidth = data.width;
			originalHeight = data.height;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// setParameter must come after the size is read, since it copies that size into the
		// parameters; redraw then needs parameter set.
		setParameter(parameter);
		redraw();
	}

	/**
	 * @return the Scaler URL: the preference of the running plug-in, or without an OSGi host the
	 *         setting its default comes from.
	 */
	private String getBaseUrl() {
		if (Activator.getDefault() != null) {
			return Activator.getDefault().getPreferenceStore().getString(PluginPreferencePage.baseUrl_id);
		}
		return PluginPreferenceInitializer.getDefaultBaseUrl();
	}

	/**
	 * Opens the Scaler's answer to the request parameters and the extra ones; empty values are left
	 * out.
	 */
	private InputStream open(Map<String, String> request) throws IOException {
		// The extra parameters go into the given map and replace view keys of the same name; each
		// caller passes a fresh map.
		request.putAll(extra);
		StringBuilder url = new StringBuilder(getBaseUrl()).append('?');
		for (Map.Entry<String, String> e : request.entrySet()) {
			// An empty value sends no key at all; values are encoded as UTF-8, keys are sent as
			// they are.
			if (e.getValue().length() > 0) {
				url.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
			}
		}
		return new URL(url.toString()).openStream();
	}

	public void redraw() {
		try (InputStream in = open(parameter.createMapFromParameters(null))) {
			// The old image is disposed only after the new one is set, so the label never holds a
			// disposed image; SWT images are freed only by dispose.
			Image old = label.getImage();
			label.setImage(new Image(label.getDisplay(), in));
			if (old != null) {
				old.dispose();
			}
			// Resizes the label to the new image.
			label.pack();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public DigiImageParameter getParameter() {
		return parameter;
	}

	/**
	 * Sets the parameters of the view; they learn the original size of the image.
	 */
	public void setParameter(DigiImageParameter parameter) {
		// The given object is kept, not copied, and its original size is overwritten.
		parameter.setOriginalWidth(originalWidth);
		parameter.setOriginalHeight(originalHeight);
		this.parameter = parameter;
	}

	public Label getLabel() {
		return label;
	}

	public MouseListener getMoveClickListener() {
		return moveClickListener;
	}

	@SuppressWarnings("rawtypes")
	public DigiImageProperties getAdapter(Class adapter) {
		if (adapter == IPropertySource.class) {
			return new DigiImageProperties(this);
		}
		return null;
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.remove(listener);
	}

	public ISelection getSelection() {
		return selection;
	}

	/**
	 * Every listener is told, even when the selection is the same as before.
	 */
	public void setSelection(ISelection selection) {
		this.selection = selection;
		SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
		for (ISelectionChangedListener listener : selectionListeners) {
			listener.selectionChanged(event);
		}
	}

}

package de.velnevio.mpiwg.itgroup.digilib.plugin.editors;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageParameter;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.exceptions.DigilibInputTypeException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * What the digilib editor opens: an index.meta file (INDEX_META), or a TextGrid image object
 * (TEXTGRID) with the session id to read it, and the view saved for it, if any.
 */
public class DigilibLinkEditorInput implements IEditorInput {

	public static final int INDEX_META = 1;

	public static final int TEXTGRID = 2;

	private int type;

	private IFile file;

	private URI uri;

	private String sid;

	private DigiImageParameter parameter;

	/**
	 * A file: an index.meta, or a view that the editor saved; its fn is then the TextGrid object.
	 * 
	 * @throws DigilibInputTypeException
	 *             if the file is neither.
	 */
	public DigilibLinkEditorInput(IFile file, String sid) throws DigilibInputTypeException, CoreException, IOException {
		this.file = file;
		this.sid = sid;
		// The name alone decides: an index.meta is not read here, and parameter and uri stay null.
		if ("index.meta".equals(file.getName())) {
			type = INDEX_META;
			return;
		}
		// The stream is closed even when load throws.
		try (InputStream in = file.getContents()) {
			parameter = DigiImageParameter.load(in);
		}
		String fn = parameter.createMapFromParameters(null).get("fn");
		// An empty fn means the file is not a saved view of a TextGrid object.
		if (fn.length() == 0) {
			throw new DigilibInputTypeException();
		}
		type = TEXTGRID;
		// URI.create throws IllegalArgumentException on an fn that is not a valid URI.
		uri = URI.create(fn);
	}

	public int getType() {
		return type;
	}

	public IFile getFile() {
		return file;
	}

	public URI getUri() {
		return uri;
	}

	public String getSid() {
		return sid;
	}

	/**
	 * @return the saved view, or null.
	 */
	public DigiImageParameter getParameter() {
		return parameter;
	}

	public boolean exists() {
		return true;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		// The constructor always sets file; uri is used only when file is null.
		return file != null ? file.getName() : uri.toString();
	}

	public IPersistableElement getPersistable() {
		// No persistable element, so the workbench does not restore this input after a restart.
		return null;
	}

	public String getToolTipText() {
		return getName();
	}

	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

}

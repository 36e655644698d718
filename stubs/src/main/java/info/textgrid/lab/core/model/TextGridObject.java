package info.textgrid.lab.core.model;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Stands in for TextGridLab's TextGridObject, an object of the TextGrid repository: a new object of
 * a project and content type, with its title. The repository is a local folder, the setting
 * textgrid.repository (by default textgrid-repository in the system's temporary folder): an object
 * adapts to an editor input on the file TITLE.EXTENSION there, which the editor saves into.
 */
public class TextGridObject implements IAdaptable {

	private final TextGridProject project;

	private final TGContentType contentType;

	private String title;

	private TextGridObject(TextGridProject project, TGContentType contentType) {
		this.project = project;
		this.contentType = contentType;
	}

	/** a new, not yet saved object of the content type in the project. */
	public static TextGridObject getNewObjectInstance(TextGridProject project, TGContentType contentType) {
		return new TextGridObject(project, contentType);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** an IEditorInput: a FileStoreEditorInput on the object's file in the repository folder. */
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter != IEditorInput.class) {
			return null;
		}
		File repository = new File(System.getProperty("textgrid.repository",
				new File(System.getProperty("java.io.tmpdir"), "textgrid-repository").getPath()));
		repository.mkdirs();
		File file = new File(repository, title + "." + contentType.getExtension());
		return adapter.cast(new FileStoreEditorInput(EFS.getLocalFileSystem().fromLocalFile(file)));
	}

	@Override
	public String toString() {
		return title + " (" + contentType + ", " + project + ")";
	}

}

package info.textgrid.lab.core.model;

/**
 * Stands in for TextGridLab's TextGridObject, an object of the TextGrid repository: a new object of
 * a project and content type, with its title.
 */
public class TextGridObject {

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

	@Override
	public String toString() {
		return title + " (" + contentType + ", " + project + ")";
	}

}

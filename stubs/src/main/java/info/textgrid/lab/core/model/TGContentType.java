package info.textgrid.lab.core.model;

/**
 * Stands in for TextGridLab's TGContentType, the content type (a MIME type) of a TextGrid object,
 * with the members the digilib plug-in calls.
 */
public class TGContentType {

	private final String id;

	private TGContentType(String id) {
		this.id = id;
	}

	/** the content type with the MIME type id. */
	public static TGContentType of(String id) {
		return new TGContentType(id);
	}

	/** the content type with the MIME type id. */
	public static TGContentType getContentType(String id) {
		return of(id);
	}

	/** the file extension: the last part of the subtype, "json" for application/x-digilib-json. */
	public String getExtension() {
		return id.substring(Math.max(id.lastIndexOf('/'), id.lastIndexOf('-')) + 1);
	}

	public String getDescription() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}

}

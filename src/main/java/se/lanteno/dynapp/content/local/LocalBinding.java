package se.lanteno.dynapp.content.local;

/**
 * A named attachment of a local content item: its content type and its value, a file:// or
 * content:// URI that is stored with the document.
 */
public class LocalBinding {
	private final String name;
	private final String contentType;
	private final Object value;

	public LocalBinding(String name, String contentType, Object value) {
		this.name = name;
		this.contentType = contentType;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getContentType() {
		return contentType;
	}

	public Object getValue() {
		return value;
	}

}

/*
 * Holds one named item's ETag, size and cache category, built from a name and ETag or from a JSON
 * properties object, and written back to JSON by toJson; the ETag can be replaced later.
 */
package se.lanteno.dynapp.sync;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ManifestEntry {
	private String name;
	private String etag;
	private long size;
	private CacheMode category;

	public ManifestEntry(String name, String etag) {
		this.name = name;
		this.etag = etag;
		// Entries made from only a name and ETag use the transaction category and size zero.
		this.category = CacheMode.TRANSACTION;
		this.size = 0;
	}

	public ManifestEntry(String name, JSONObject properties) {
		this.name = name;
		// Missing keys give an empty ETag and size zero; the category comes from the "cat" string,
		// empty when absent.
		this.etag = properties.optString("etag", "");
		this.category = CacheMode.fromValue(properties.optString("cat"));
		this.size = properties.optLong("size", 0);
	}

	public CacheMode getCategory() {
		return category;
	}

	public String getEtag() {
		return etag;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public JSONObject toJson() throws IOException {
		JSONObject result;
		try {
			result = new JSONObject();

			result.put("etag", etag);

			if (category != null) {
				// Only write category if not null
				result.put("cat", category.getValue());
			}

			// Only write size if we actually have the information
			if (size > 0) {
				result.put("size", size);
			}
		}
		catch (JSONException e) {
			// JSON errors are rethrown as IOException, the one checked exception toJson declares.
			throw new IOException("Failed to serialize index: " + e);
		}

		return result;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	@Override
	public String toString() {
		return ("{\"name\": \"" + name + "\", \"etag\": \"" + etag + "\", \"size\": \"" + size + "\"}");
	}
}

/*
 * Resolves the source's value entry, which names a binding source, to text. It then cuts that text
 * between optional start and end markers.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public class SelectSource implements SourceResolver {

	protected static String applyPatterns(String value, JSONObject source) {
		// Null or empty values are returned as they are, without marker handling.
		if (TextUtils.isEmpty(value)) {
			return value;
		}

		String startpattern = source.optString("startpattern", null);
		if (startpattern != null) {
			// Everything up to and including the first start marker is dropped; abc[x]def with
			// startpattern [ leaves x]def.
			int start = value.indexOf(startpattern);
			if (start > -1) {
				value = value.substring(start + startpattern.length());
			}
		}

		String endpattern = source.optString("endpattern", null);
		if (endpattern != null) {
			// The end marker is searched in the already-cut text, so x]def with endpattern ] gives
			// x; a marker that is not found leaves the text unchanged.
			int end = value.indexOf(endpattern);
			if (end > -1) {
				value = value.substring(0, end);
			}
		}
		return value;
	}

	@Override
	public Set<String> resolveKeys(BindingResolver caller, JSONObject source, ContentNode content, String path) {
		Set<String> keys;
		// lookupSource turns the value entry into a source object, and collectKeys gathers its
		// keys under the path value.
		JSONObject key = BindingResolver.lookupSource(source.optString("value"));
		keys = caller.collectKeys(key, content, "value");

		return keys;
	}

	@Override
	public Object resolve(Context context, BindingResolver caller, JSONObject source,
	                      ContentNode content, String path) {
		JSONObject key = BindingResolver.lookupSource(source.optString("value"));
		String value = BindingResolver.resolveTextKey(context, key, content, "value");
		return applyPatterns(value, source);
	}

	@Override
	public String type() {
		return "select";
	}

}

package se.lanteno.dynapp.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import se.lanteno.dynapp.store.StoreUtils;

public class JsonUtils {

	/**
	 * Returns a new object with the top-level keys of both; where a key is in both, the value of
	 * overrides wins. Nested objects are taken whole, not merged. Neither argument is changed.
	 */
	public static JSONObject merge(JSONObject overrides, JSONObject base) {
		JSONObject result = new JSONObject();
		try {
			putAll(result, base);
			putAll(result, overrides);
		} catch (JSONException e) {
			// Values read from a JSONObject are always valid to put again
			Timber.e(e, "Could not merge json");
		}
		return result;
	}

	private static void putAll(JSONObject target, JSONObject source) throws JSONException {
		Iterator<String> keys = source.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			target.put(key, source.get(key));
		}
	}

	public static boolean isEmpty(JSONObject json) {
		return json == null || json.length() == 0;
	}

	/**
	 * The path is split on '.'; for example "a.b.items" gives the array "items" of object b in
	 * object a. Returns null when a step is missing or not an object, or the last is not an array.
	 */
	public static JSONArray getJSONArrayByPath(JSONObject json, String path) {
		if (json == null || path == null) {
			return null;
		}
		int lastDot = path.lastIndexOf('.');
		if (lastDot == -1) {
			return json.optJSONArray(path);
		}
		JSONObject parent = StoreUtils.getJsonObjectAtPath(json, path.substring(0, lastDot));
		return parent != null ? parent.optJSONArray(path.substring(lastDot + 1)) : null;
	}

	/**
	 * The path is split on '.'. A missing last step gives "", a missing earlier step null.
	 */
	public static String getStringByPath(JSONObject json, String path) {
		return StoreUtils.getStringAtPath(json, path);
	}

	/**
	 * Null or empty text gives null; other text must be a JSON object.
	 */
	public static JSONObject parseJSONObject(String text) throws JSONException {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		return new JSONObject(text);
	}

	public static JSONArray parseArray(String text) throws JSONException {
		return new JSONArray(text);
	}

	/**
	 * Returns a new array without the element at index; the given array is not changed.
	 */
	public static JSONArray removeAt(JSONArray array, int index) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (i != index) {
				result.put(array.opt(i));
			}
		}
		return result;
	}

	/**
	 * Returns a new array of the objects sorted by the value of field: numbers by value, other
	 * values by their text. Equal values keep their order. Throws when an element is not an
	 * object or lacks the field.
	 */
	public static JSONArray sortByField(JSONArray array, final String field, final boolean ascending)
		throws JSONException {
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			item.get(field);
			items.add(item);
		}
		Collections.sort(items, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				Object l = lhs.opt(field);
				Object r = rhs.opt(field);
				int result;
				if (l instanceof Number && r instanceof Number) {
					result = Double.compare(((Number) l).doubleValue(), ((Number) r).doubleValue());
				} else {
					result = String.valueOf(l).compareTo(String.valueOf(r));
				}
				return ascending ? result : -result;
			}
		});
		JSONArray sorted = new JSONArray();
		for (JSONObject item : items) {
			sorted.put(item);
		}
		return sorted;
	}

	/**
	 * Each element as text, in a new mutable set.
	 */
	public static Set<String> toStringSet(JSONArray array) {
		Set<String> result = new HashSet<>();
		for (int i = 0; i < array.length(); i++) {
			result.add(array.optString(i));
		}
		return result;
	}

	/**
	 * Copies the named query parameters of the uri into a new object, as text. Names the uri
	 * lacks are left out.
	 */
	public static JSONObject uriToJSONObject(Uri uri, String... keys) {
		JSONObject result = new JSONObject();
		for (String key : keys) {
			String value = uri.getQueryParameter(key);
			if (value != null) {
				try {
					result.put(key, value);
				} catch (JSONException e) {
					// A non-null key with a string value is always accepted
					Timber.e(e, "Could not copy %s", key);
				}
			}
		}
		return result;
	}
}

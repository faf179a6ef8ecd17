/*
 * Builds a content object from a type, a uid, a map of values and a list of LocalBinding children.
 * Callers get a Builder from newBuilder, set fields and values, then call build. build hands the
 * builder's own map and list to the new object without copying them, so builder calls made after
 * build still change that object. putValue converts org.json values into plain Java maps, lists
 * and primitives before storing them.
 */
package se.lanteno.dynapp.content.local;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalContent {
	public static final String TAG = "h";

	public static Builder newBuilder() {
		return new Builder();
	}

	private final List<LocalBinding> children;
	private final String uid;
	private final Map<String, Object> values;
	private String type;

	public List<LocalBinding> getChildren() {
		return children;
	}

	public String getUid() {
		return uid;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public String getType() {
		return type;
	}

	private LocalContent(Builder builder) {
		type = builder.type;
		uid = builder.uid;
		values = builder.values;
		children = builder.children;
	}

	public static final class Builder {
		private String type;
		private String uid;
		private Map<String, Object> values = new HashMap<>();
		private List<LocalBinding> children = new ArrayList<>();
		/**
		 * Recursively turns org.json trees into HashMap and ArrayList structures; for example
		 * {"a":[1,"x"]} becomes a map holding key a with a list of 1 and "x". String, Integer,
		 * Float, Boolean and Double pass through unchanged, and any other type is logged and
		 * returns null.
		 */
		private Object convertValue (Object value) {
			if (value instanceof String || value instanceof Integer || value instanceof Float || value instanceof Boolean || value instanceof Double) {
				return value;
			} else if (value instanceof JSONObject) {
				Iterator<String> it = ((JSONObject)value).keys();
				Map<String, Object> convertedObject = new HashMap<>();
				while(it.hasNext()) {
					String key = it.next();
					try {
						convertedObject.put(key, convertValue(((JSONObject) value).get(key)));
					} catch(JSONException jsone) {
						Log.w(TAG, "Could not read value in JSONObject");
					}
				}
				return convertedObject;
			} else if (value instanceof JSONArray) {
				List<Object> convertedArray = new ArrayList<Object>();
				for(int i=0; i < ((JSONArray)value).length(); i++) {
					try {
						convertedArray.add(convertValue(((JSONArray) value).get(i)));
					} catch(JSONException jsone) {
						Log.w(TAG, "Could not read value in JSONArray");
					}
				}
				return convertedArray;
			} else {
				Log.e(TAG, "Local store cant handle value of " + value.getClass().getSimpleName());
				return null;
			}
		}
		public Builder addChild(LocalBinding binding) {
			children.add(binding);
			return this;
		}
		/**
		 * Null keys or values are ignored, but a value of an unsupported type still stores its
		 * key, mapped to null.
		 */
		public Builder putValue(String key, Object value) {
			if (key != null && value != null) {
				value = convertValue(value);
				values.put(key, value);
			}
			return this;
		}
		public LocalContent build() {
			return new LocalContent(this);
		}
		public Builder setUid(String uid) {
			this.uid = uid;
			return this;
		}
		public Builder setType(String type) {
			this.type = type;
			// The type is also mirrored into values under the key type, so it appears alongside
			// the other values.
			putValue("type", type);
			return this;
		}
		private Builder() {
		}
	}

}

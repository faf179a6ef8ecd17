/*
 * Presents a JSON array as a ContentArray and wraps each object element in a JsonNode when it is
 * read.
 */
package se.lanteno.dynapp.content;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A {@link ContentArray} implementation backed by a JSON array.
 */
public class JsonArrayNode implements ContentArray {

    private static final String TAG = "i";

    /**
     * Held by reference, not copied, so toJsonArray returns the same instance and any changes to
     * it show through get and size.
     */
    private final JSONArray array;

    public JsonArrayNode(JSONArray array) {
        this.array = array;
    }

    @Override
    public JSONArray toJsonArray() {
        return this.array;
    }

    @Override
    public ContentNode get(int index) {
        try {
            // A missing index or a non-object element raises JSONException, which is logged and
            // turned into a null result; an element that is already a ContentNode is returned as
            // it is.
            Object value = this.array.get(index);
            if (value != null && value instanceof ContentNode) {
                return (ContentNode) value;
            }
            return new JsonNode(this.array.getJSONObject(index));
        } catch (JSONException e) {
            Log.e(TAG, "Could not get object", e);
        }
        return null;
    }

    @Override
    public int size() {
        return this.array != null ? this.array.length() : 0;
    }

    public JsonArrayNode(String arrayContent) throws JSONException {
        this.array = new JSONArray(arrayContent);
    }

    @Override
    public String toString() {
        return array != null ? array.toString() : "";
    }
}

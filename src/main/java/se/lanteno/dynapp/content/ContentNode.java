package se.lanteno.dynapp.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keyed read access to content. getNode and getInt may throw ContentNotFoundException unchecked,
 * though they declare nothing.
 */
public interface ContentNode {

    /**
     * Returns the raw value for the key, or null if there is none.
     */
    Object get(String key);

    ContentNode getNode(String key);

    String getStringOr(String key, String defaultValue);

    JSONObject toJson() throws JSONException;

    String getString(String key);

    int getInt(String key);

    String requireString(String key) throws ContentNotFoundException;

    ContentArray getArray(String key) throws ContentNotFoundException;
}

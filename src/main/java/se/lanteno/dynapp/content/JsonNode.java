/*
 * Exposes a JSONObject through the ContentNode lookups. A lookup that finds no usable value throws
 * ContentNotFoundException; getNode and getInt throw it without declaring it. getString and
 * getStringOr return a default instead.
 */
package se.lanteno.dynapp.content;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link ContentNode} implementation backed by JSON.
 */
public class JsonNode implements ContentNode {

    private JSONObject json;

    public JsonNode(JSONObject json) {
        this.json = json;
    }

    @Override
    public Object get(String key) {
        // opt gives null for a missing key but JSONObject.NULL for a key that holds JSON null.
        return this.json.opt(key);
    }

    @Override
    public ContentNode getNode(String key) {
        try {
            return new JsonNode(this.json.getJSONObject(key));
        } catch (JSONException e) {
            throw sneakyThrow(new ContentNotFoundException(e));
        }
    }

    @Override
    public String getStringOr(String key, String fallback) {
        // isNull covers both a missing key and an explicit JSON null; any other value is converted
        // to text, e.g. the number 5 gives 5.
        if (this.json.isNull(key)) {
            return fallback;
        }
        return this.json.optString(key, fallback);
    }

    @Override
    public JSONObject toJson() {
        // Returns the backing object itself, so changes made to it change this node.
        return this.json;
    }

    @Override
    public String getString(String key) {
        return getStringOr(key, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || JsonNode.class != o.getClass()) return false;
        JsonNode jsonNode = (JsonNode)o;
        // JSONObject does not override equals, so two nodes are equal only when they wrap the same
        // object.
        return this.json.equals(jsonNode.json);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.json);
    }

    public JsonNode(String contents) throws JSONException {
        this.json = new JSONObject(contents);
    }

    @Override
    public int getInt(String key) {
        try {
            return this.json.getInt(key);
        } catch (JSONException e) {
            throw sneakyThrow(new ContentNotFoundException(e));
        }
    }

    @Override
    public String requireString(String key) throws ContentNotFoundException {
        // Checked first, so a missing key or a JSON null throws with the key in the message
        // instead of reaching getString.
        if (this.json.isNull(key)) {
            throw new ContentNotFoundException("value for " + key + " is null");
        }
        try {
            return this.json.getString(key);
        } catch (JSONException e) {
            throw new ContentNotFoundException(e);
        }
    }

    @Override
    public ContentArray getArray(String key) throws ContentNotFoundException {
        try {
            return new JsonArrayNode(this.json.getJSONArray(key));
        } catch (JSONException e) {
            throw new ContentNotFoundException(e);
        }
    }

    @Override
    public String toString() {
        return json != null ? json.toString() : "";
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

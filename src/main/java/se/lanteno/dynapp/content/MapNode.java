/*
 * Stores content in a string-keyed map and serves the ContentNode lookups from it. getNode,
 * getArray and toJson recognise nested values by their type, ContentNode or ContentArray; the
 * string lookups read any other value through toString. getInt always throws, so integer reads are
 * not supported.
 */
package se.lanteno.dynapp.content;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link ContentNode} implementation backed by a {@link Map}.
 */
public class MapNode implements ContentNode {

    private final Map<String, Object> values;

    public MapNode(Map<String, Object> values) {
        // A non-null map is used as it is, not copied, so the caller and put both change the same
        // map.
        this.values = values == null ? new HashMap<String, Object>() : values;
    }

    public MapNode() {
        this.values = new HashMap<>();
    }

    @Override
    public Object get(String key) {
        return this.values.get(key);
    }

    @Override
    public ContentNode getNode(String key) {
        Object value = this.values.get(key);
        if (value instanceof ContentNode) {
            return (ContentNode)value;
        }
        // A missing key or any value that is not a ContentNode ends here, and the exception is
        // thrown without being declared.
        throw sneakyThrow(new ContentNotFoundException());
    }

    @Override
    public String getStringOr(String key, String fallback) {
        Object value = this.values.get(key);
        // Any non-null value is turned into text, e.g. the Integer 5 gives 5; a null value counts
        // as missing.
        return value != null ? value.toString() : fallback;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> e : this.values.entrySet()) {
            if (e.getValue() instanceof ContentNode) {
                json.put(e.getKey(), ((ContentNode)e.getValue()).toJson());
            } else if (e.getValue() instanceof ContentArray) {
                json.put(e.getKey(), ((ContentArray)e.getValue()).toJsonArray());
            } else {
                // JSONObject.put removes the key when the value is null, so null entries are left
                // out of the JSON; a non-finite double makes it throw JSONException.
                json.put(e.getKey(), e.getValue());
            }
        }
        return json;
    }

    @Override
    public String getString(String key) {
        return getStringOr(key, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || MapNode.class != o.getClass()) return false;
        MapNode mapNode = (MapNode)o;
        return this.values.equals(mapNode.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.values);
    }

    public void put(String key, Object value) {
        this.values.put(key, value);
    }

    @Override
    public int getInt(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String requireString(String key) throws ContentNotFoundException {
        Object value = this.values.get(key);
        if (value == null) {
            throw new ContentNotFoundException();
        }
        return value.toString();
    }

    @Override
    public ContentArray getArray(String key) throws ContentNotFoundException {
        Object value = this.values.get(key);
        if (value instanceof ContentArray) {
            return (ContentArray)value;
        }
        throw new ContentNotFoundException();
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

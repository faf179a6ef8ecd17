/*
 * Each lookup method asks the primary first and moves to the fallback only on a null value or an
 * expected not-found exception; any other exception propagates. Null nodes given to the
 * constructor become empty MapNodes, so either side can be absent without null checks. toJson
 * combines both sides, and equality covers both.
 */
package se.lanteno.dynapp.content;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.util.JsonUtils;

/**
 * Wraps a primary {@link ContentNode} and returns data from a fallback {@link ContentNode} in case
 * no value was found in {@code primary}.
 */
public class FallbackNode implements ContentNode {

    private final ContentNode primary;
    private final ContentNode fallback;

    public FallbackNode(ContentNode primary, ContentNode fallback) {
        this.primary = primary == null ? new MapNode() : primary;
        this.fallback = fallback == null ? new MapNode() : fallback;
    }

    @Override
    public Object get(String key) {
        Object value = this.primary.get(key);
        return value == null ? this.fallback.get(key) : value;
    }

    @Override
    public ContentNode getNode(String key) {
        ContentNode node;
        try {
            node = this.primary.getNode(key);
        } catch (Exception e) {
            // getNode throws ContentNotFoundException without declaring it
            if (!(e instanceof ContentNotFoundException)) {
                // Compiles without a throws clause because the try body declares no checked
                // exceptions, so Java's precise rethrow treats e as unchecked.
                throw e;
            }
            node = this.fallback.getNode(key);
        }
        // A null returned by the primary is not retried against the fallback; it ends in
        // ContentNotFoundException, as does a null from the fallback.
        if (node == null) {
            throw sneakyThrow(new ContentNotFoundException());
        }
        return node;
    }

    @Override
    public String getStringOr(String key, String fallback) {
        // The primary is asked with a null default so that a missing value can be detected; the
        // caller's default goes only to the fallback. Example: the primary lacks title and the
        // fallback has Hi, so the result is Hi; if neither has it, the caller's default is
        // returned.
        String value = this.primary.getStringOr(key, null);
        return value == null ? this.fallback.getStringOr(key, fallback) : value;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject primaryJson = this.primary.toJson();
        JSONObject fallbackJson = this.fallback.toJson();
        // Both sides are converted in full before merging, and a JSONException from either one
        // propagates.
        return JsonUtils.merge(primaryJson, fallbackJson);
    }

    @Override
    public String getString(String key) {
        return getStringOr(key, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || FallbackNode.class != o.getClass()) return false;
        FallbackNode otherNode = (FallbackNode)o;
        return this.primary.equals(otherNode.primary) &&
                this.fallback.equals(otherNode.fallback);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.primary, this.fallback);
    }

    @Override
    public int getInt(String key) {
        try {
            return this.primary.getInt(key);
        } catch (Exception e) {
            // getInt throws ContentException without declaring it
            if (!(e instanceof ContentException)) {
                throw e;
            }
            // Only ContentException failures from the primary reach this line; a failure from the
            // fallback propagates to the caller.
            return this.fallback.getInt(key);
        }
    }

    @Override
    public String requireString(String key) throws ContentNotFoundException {
        String value;
        try {
            value = this.primary.requireString(key);
        } catch (ContentNotFoundException e) {
            value = this.fallback.requireString(key);
        }
        if (value == null) {
            throw new ContentNotFoundException();
        }
        return value;
    }

    @Override
    public ContentArray getArray(String key) throws ContentNotFoundException {
        ContentArray array;
        try {
            array = this.primary.getArray(key);
        } catch (ContentNotFoundException e) {
            array = this.fallback.getArray(key);
        }
        if (array == null) {
            throw new ContentNotFoundException();
        }
        return array;
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original exception object is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...), so the
        // compiler sees that the path ends there.
        throw (T) thrown;
    }
}

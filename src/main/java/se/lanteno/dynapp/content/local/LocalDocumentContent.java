package se.lanteno.dynapp.content.local;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.content.JsonArrayNode;
import se.lanteno.dynapp.content.JsonNode;
import timber.log.Timber;

/**
 * Implement a document node as content.
 */
public class LocalDocumentContent implements ContentNode {

    private final Map<String, Object> values;
    private final List<Attachment> attachments;

    public LocalDocumentContent(Map<String, Object> values, List<Attachment> attachments) {
        // Null inputs become empty collections, so every lookup can iterate them without null
        // checks.
        this.values = values != null ? values : new HashMap<String, Object>();
        this.attachments = attachments != null ? attachments : new ArrayList<Attachment>();
    }

    private void checkKey(String key) throws ContentNotFoundException {
        // Couchbase Lite keeps metadata such as _id and _rev under underscore-prefixed names, so
        // these keys are treated as absent.
        if (key.startsWith("_")) {
            throw new ContentNotFoundException();
        }
    }

    @Override
    public Object get(String key) {
        try {
            return getValue(key);
        } catch (ContentNotFoundException e) {
            return null;
        }
    }

    @Override
    public ContentNode getNode(String key) {

        try {
            checkKey(key);
        } catch (ContentNotFoundException e) {
            throw sneakyThrow(e);
        }
        Object value = values.get(key);
        // A nested map is turned into a JsonNode; any other value that is not a ContentNode,
        // including a missing key, throws ContentNotFoundException.
        if (value instanceof Map) {
            final JSONObject jsonObject = toJsonObject((Map) value);
            value = new JsonNode(jsonObject);
        }
        if (value instanceof ContentNode) {
            return (ContentNode) value;
        }
        throw sneakyThrow(new ContentNotFoundException());
    }

    @Override
    public String getStringOr(String key, String defaultValue) {
        String value;
        try {
            value = requireString(key);
        } catch (ContentNotFoundException e) {
            return defaultValue;
        }

        return value;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : values.keySet()) {
            try {
                checkKey(key);
            } catch (ContentNotFoundException e) {
                continue;
            }
            json.put(key, toJsonValue(values.get(key)));
        }
        for (Attachment attachment : attachments) {
            // Attachments are added after the properties, so an attachment overwrites a property
            // of the same name; a null path from a failed read removes the key, as JSONObject.put
            // does for null.
            json.put(attachment.getName(), readAttachment(attachment));
        }
        return json;
    }

    @Override
    public String getString(String key) {
        return getStringOr(key, null);
    }

    public Object getValue(String key) throws ContentNotFoundException {

        checkKey(key);
        // A property that toJsonValue cannot convert, such as a Long, is returned as null rather
        // than throwing.
        Object value = values.get(key);
        if (value != null) {
            return toJsonValue(value);
        }
        for (Attachment attachment : attachments) {
            if (attachment.getName().equals(key)) {
                return readAttachment(attachment);
            }
        }
        throw new ContentNotFoundException();
    }

    private String readAttachment(Attachment attachment) {
        InputStream is = null;
        try {
            is = attachment.getContent();
            // The cached file is keyed by the revision and the attachment name.
            if (attachment.getRevision() != null) {
                // When the file for this key already exists it is reused, so a revision's
                // attachment is copied from the stream only once.
                return LocalContentStore.cacheAttachment(attachment.getRevision().getId() + attachment.getName(), is);
            } else {
                Timber.w(
                        "Failed to get revision for %s",
                        attachment.toString()
                );
            }
        } catch (IOException e) {
            Timber.e("Failed to create temp file for document attachment.");
        } catch (CouchbaseLiteException e) {
            Timber.e("Could not read attachment content.");
        } finally {
            IoUtils.closeQuietly(is);
        }
        // Null is returned on any failure, so callers see a missing value rather than an
        // exception.
        return null;
    }

    private JSONArray toJsonArray(List list) {
        JSONArray array = new JSONArray();
        for (Object o : list) {
            Object value = toJsonValue(o);
            // Elements that cannot be converted are dropped, so the array can be shorter than the
            // list.
            if (value != null) {
                array.put(value);
            }
        }
        return array;
    }

    private JSONObject toJsonObject(Map map) {
        JSONObject json = new JSONObject();
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object value = toJsonValue(entry.getValue());
            if (value != null) {
                try {
                    json.put((String) entry.getKey(), value);
                } catch (JSONException e) {
                    Timber.e(e, "Could not read value from map");
                }
            }
        }
        return json;
    }

    private Object toJsonValue(Object o) {

        // Only these five types pass through; Map and List are converted recursively, and anything
        // else becomes null.
        if (o instanceof Integer || o instanceof String || o instanceof Float || o instanceof Boolean || o instanceof Double) {
            return o;
        } else if (o instanceof Map) {
            return toJsonObject((Map<?, ?>) o);
        } else if (o instanceof List) {
            return toJsonArray((List) o);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || LocalDocumentContent.class != o.getClass()) return false;
        LocalDocumentContent that = (LocalDocumentContent) o;
        return values.equals(that.values)
               && attachments.equals(that.attachments);
    }

    @Override
    public int getInt(String key) {
        // Integers cannot be read through this node; this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String requireString(String key) throws ContentNotFoundException {
        checkKey(key);

        Object value = values.get(key);
        if (value == null) {
            for (Attachment attachment : attachments) {
                // The loop does not stop at the first match, so with duplicate names the last
                // attachment wins.
                if (attachment.getName().equals(key)) {
                    value = readAttachment(attachment);
                }
            }
        }
        if (value == null) {
            throw new ContentNotFoundException();
        }
        // Raw property values are stringified directly, without the JSON conversion get uses, so a
        // Long comes back as its digits here.
        return value.toString();
    }

    @Override
    public ContentArray getArray(String key) throws ContentNotFoundException {
        checkKey(key);

        Object o = values.get(key);

        if (o instanceof List) {
            JSONArray json = toJsonArray((List) o);
            o = new JsonArrayNode(json);
        }
        if (o instanceof ContentArray) {
            return (ContentArray) o;
        } else if (o instanceof String) {
            try {
                // A string holding JSON array text, such as [1,2], is parsed into an array; other
                // strings fall through to ContentNotFoundException.
                return new JsonArrayNode((String) o);
            } catch (JSONException ignored) {
                // Not an array.
            }
        }
        throw new ContentNotFoundException();
    }

    @Override
    public int hashCode() {

        return Objects.hash(values, attachments);
    }

    // Throws a checked exception from a method that doesn't declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // checked exception is rethrown unchanged.
        throw (T) thrown;
    }
}

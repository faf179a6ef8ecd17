/*
 * Wraps a content name and waits until the first read before asking a ContentProvider2 for it,
 * then forwards each ContentNode call to the loaded node. Every public method goes through
 * loadDelegate, which runs the load at most once and keeps the result, even when the load fails or
 * is empty. A loaded ContentNode is used as is, a loaded ContentArray is wrapped in a MapNode
 * under the key items, and anything else leaves no delegate. Without a delegate, lookups return
 * null or the default, or throw ContentNotFoundException, depending on the method.
 */
package se.lanteno.dynapp.content;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Implementation of {@link ContentNode} that wraps a node and loads as needed.
 */
public class LazyContent implements ContentNode {
    private ContentProvider2 provider;
    private String name;
    /**
     * Set after the first load attempt whether or not it produced a delegate, so a failed load is
     * not retried.
     */
    private boolean loaded = false;
    /**
     * Null until loaded, and stays null if the load threw IOException or returned neither a
     * ContentNode nor a ContentArray.
     */
    private ContentNode delegate;

    public LazyContent(ContentProvider2 provider, String name) {
        this.provider = provider;
        this.name = name;
    }

    private ContentNode loadDelegate() {

        if (loaded) {
            return delegate;
        }

        try {
            final Object data = provider.load(name);
            if (data instanceof ContentNode) {
                delegate = (ContentNode) data;
            } else if (data instanceof ContentArray) {
                // An array result becomes a node so callers read it with get("items"), the same
                // shape LocalContentStore.query uses for lists.
                final MapNode mapNode = new MapNode();
                mapNode.put("items", data);
                delegate = mapNode;
            }
        } catch (IOException e) {
            Timber.e(e, "Could not load content");
        }
        loaded = true;

        return delegate;
    }

    @Override
    public Object get(String key) {
        final ContentNode delegate = loadDelegate();
        if (delegate != null) {
            return delegate.get(key);
        }
        return null;
    }

    @Override
    public ContentNode getNode(String key) {
        final ContentNode delegate = loadDelegate();
        if (delegate == null) {
            // getNode declares no checked exception, so sneakyThrow lets the checked
            // ContentNotFoundException escape anyway.
            throw sneakyThrow(new ContentNotFoundException());
        }
        return delegate.getNode(key);
    }

    @Override
    public String getStringOr(String key, String defaultValue) {
        final ContentNode delegate = loadDelegate();
        if (delegate != null) {
            return delegate.getStringOr(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final ContentNode delegate = loadDelegate();
        if (delegate == null) {
            // Without a delegate there is nothing to serialise, so this throws an unchecked
            // exception rather than JSONException.
            throw new UnsupportedOperationException();
        }
        return delegate.toJson();
    }

    @Override
    public String getString(String key) {
        final ContentNode delegate = loadDelegate();
        if (delegate != null) {
            return delegate.getString(key);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || LazyContent.class != o.getClass()) return false;

        LazyContent that = (LazyContent) o;

        // Equality compares the loaded delegates, so equals and hashCode trigger a load on both
        // objects, and two instances that both failed to load are equal.
        if (loadDelegate() != null) {
            return loadDelegate().equals(that.loadDelegate());
        }

        return loadDelegate() == that.loadDelegate();
    }

    @Override
    public int hashCode() {

        return Objects.hash(loadDelegate());
    }

    @Override
    public int getInt(String key) {
        final ContentNode delegate = loadDelegate();
        if (delegate == null) {
            throw sneakyThrow(new ContentNotFoundException());
        }
        return delegate.getInt(key);
    }

    @Override
    public String requireString(String key) throws ContentNotFoundException {
        final ContentNode delegate = loadDelegate();
        if (delegate == null) {
            throw new ContentNotFoundException();
        }
        return delegate.requireString(key);
    }

    @Override
    public ContentArray getArray(String key) throws ContentNotFoundException {
        final ContentNode delegate = loadDelegate();
        if (delegate == null) {
            throw new ContentNotFoundException();
        }
        return delegate.getArray(key);
    }

    // Throws a checked exception from a method that doesn't declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException and the cast is erased at runtime,
        // so the original checked exception propagates unchanged; the RuntimeException return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}

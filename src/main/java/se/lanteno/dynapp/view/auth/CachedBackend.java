/*
 * Starts a GET for a backend path through BackendRequests, asks for a string result and turns the
 * answer into listener callbacks. load records the caller's id, and the callbacks for the answer
 * pass that id on, so listeners can tell which request it belongs to. The cache object and backend
 * name come from the configuration given at construction. Listeners may be added or removed at any
 * time, including during a callback.
 */
package se.lanteno.dynapp.view.auth;

import android.content.Context;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import se.lanteno.dynapp.backend.BackendReceiver;
import se.lanteno.dynapp.backend.BackendRequests;

/**
 * Loads a backend path as a string and notifies the registered listeners
 * about the outcome.
 */
public final class CachedBackend
    extends BackendReceiver
{
    private final Context context;
    private final JSONObject cacheConfig;
    private final String backendName;
    // a listener may remove itself while being told (each page of a paged list does), and pages
    // add theirs from the paging thread: the calls go over a snapshot
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Stays -1 until the first load. Callbacks report the id from the most recent load, so a
     * second load made before the first answer arrives relabels that answer.
     */
    private int pendingId = -1;

    public CachedBackend(Context _context, JSONObject configuration, Listener _listener) {
        super();
        this.context = _context;
        // Null when the configuration has no "cache" object; it is passed to the request
        // unchanged.
        this.cacheConfig = configuration.optJSONObject("cache");
        this.backendName = configuration.optString("backend", "default");
        this.listeners.add(_listener);
    }

    @Override
    public void onError(String message) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            CachedBackend.Listener listener = (CachedBackend.Listener)iterator.next();
            listener.onData(message, this.pendingId);
        }

    }

    @Override
    public void onResult(int httpCode, String result) {
        Iterator iterator;
        CachedBackend.Listener listener;
        // Any 2xx code counts as success and 401 goes to onUnauthorized. Every other code becomes
        // an error text, so 404 gives "Unexpected response(404)".
        if (200 <= httpCode && 299 >= httpCode) {
            iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                listener = (CachedBackend.Listener)iterator.next();
                listener.onSuccess(result, this.pendingId);
            }
        } else if (httpCode == 401) {
            iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                listener = (CachedBackend.Listener)iterator.next();
                listener.onUnauthorized(this.pendingId);
            }
        } else {
            iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                listener = (CachedBackend.Listener)iterator.next();
                listener.onError("Unexpected response(" + httpCode + ")", this.pendingId);
            }
        }

    }

    public final void addListener(CachedBackend.Listener listener) {
        this.listeners.add(listener);
    }

    public final void removeListener(CachedBackend.Listener listener) {
        this.listeners.remove(listener);
    }

    /**
     * The id is stored before the request starts, so a callback for this request already sees it.
     */
    public final void load(String path, int pendingId) {
        this.pendingId = pendingId;
        BackendRequests.getWithParams(
                this.context,
                path,
                this.getAction(),
                this.backendName,
                ResultFormat.STRING,
                this.cacheConfig);
    }

    public interface Listener {
        void onUnauthorized(int pendingId);

        void onData(String data, int pendingId);

        void onSuccess(String data, int pendingId);

        void onError(String message, int pendingId);
    }
}

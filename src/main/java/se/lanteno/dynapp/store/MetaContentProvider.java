/*
 * Serves the document store manifest as JSON content. A URI with no path yields the whole
 * manifest, and a URI whose first path segment is a store name yields a manifest holding only the
 * stores with that name. Each such store gets a display language added when it has a locale. The
 * manifest is read through a ResourceLoader bound to a random session id, once at construction and
 * again on each locale change. setListener registers this provider with ResourceLoader under that
 * session id, and close removes the entry.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentProvider2;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.util.FormatUtils;

/**
 * A ContentProvider which provides information about the available
 * document stores.
 */
public class MetaContentProvider implements ContentProvider2, LocaleListener {

    private static final String TAG = MetaContentProvider.class.getSimpleName();
    /**
     * The id is random per instance, which keeps each provider's loader and sync entry apart from
     * those of other instances.
     */
    private final String sessionId;
    private final Context appContext;
    private LocaleListener changeListener;
    private ResourceLoader fileStore;
    private JSONObject manifest;

    public MetaContentProvider(Context context) {
        sessionId = UUID.randomUUID().toString();
        appContext = context.getApplicationContext();
        fileStore = new ResourceLoader(context.getApplicationContext(), sessionId);
        reloadManifest();
    }

    private void reloadManifest() {
        try {
            manifest = StoreConfiguration.readConfigJson(fileStore);
        } catch (IOException e) {
        	// An unreadable or invalid manifest leaves this null, after which load throws and
        	// exists returns false.
        	manifest = null;
        }
    }

    @Override
    public void onLocaleChanged(String locale) {
        // Rebuilds the loader and rereads the manifest before notifying. Copying the field to a
        // local keeps the null check and the call on the same listener, and the downstream
        // listener receives an empty string instead of the locale passed in.
        fileStore = new ResourceLoader(appContext, sessionId);
        reloadManifest();
        LocaleListener listener = changeListener;
        if (listener != null) {
            listener.onLocaleChanged("");
        }
    }

    @Override
    public Uri resolveUri(final String contentUri) throws IOException {
    	throw new IOException("Operation not supported.");
    }

    @Override
    public ContentNode load(final String contentUri) throws IOException {
        if (manifest == null) {
            throw new IOException("No store manifest present");
        }

        List<String> pathSegments = Uri.parse(contentUri).getPathSegments();
        if (pathSegments.size() == 0) {
            return new JsonNode(manifest);
        }

        try {
            JSONArray allStores = manifest.getJSONArray("stores");
            JSONArray matchingStores = new JSONArray();
            for (int i = 0; i < allStores.length(); i++) {
                JSONObject storeInfo = allStores.getJSONObject(i);
                // Every entry with the matching name is kept, not just the first, since one name
                // can appear more than once.
                if (storeInfo.getString("name").equals(pathSegments.get(0))) {
                    final String locale = storeInfo.optString("locale", null);
                    if (locale != null) {
                        Locale l = new Locale(locale);
                        // The language is named in its own language, e.g. sv gives svenska, which
                        // capitalize turns into Svenska. The org.json object is the one held in
                        // the manifest, so the added field also stays on the stored manifest.
                        storeInfo.put("language", FormatUtils.capitalize(l.getDisplayLanguage(l)));
                    }
                    matchingStores.put(storeInfo);
                }
            }
            JSONObject newManifest = new JSONObject();
            newManifest.put("stores", matchingStores);
            return new JsonNode(newManifest);
        } catch (JSONException e) {
            // JSON problems, such as a manifest without a stores array, are rethrown as
            // IOException with the original as cause to fit the provider interface.
            IOException exn = new IOException(e.getMessage());
            exn.initCause(e);
            throw exn;
        }
    }

    @Override
    public boolean exists(String contentUri) {
        if (manifest == null) {
            return false;
        }

        List<String> pathSegments = Uri.parse(contentUri).getPathSegments();
        // This mirrors load: with no path the answer is the manifest itself, which exists once it
        // has been read.
        if (pathSegments.size() == 0) {
            return true;
        }

        try {
            JSONArray allStores = manifest.getJSONArray("stores");
            for (int i = 0; i < allStores.length(); i++) {
                JSONObject storeInfo = allStores.getJSONObject(i);
                if (storeInfo.getString("name").equals(pathSegments.get(0))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            // A malformed manifest is logged and reported as not containing the store.
            Log.e(TAG, "Invalid store configuration", e);
        }
        return false;
    }

    @Override
    public void setListener(LocaleListener changeListener) {
        this.changeListener = changeListener;
        ResourceLoader.recordSyncFile(appContext, this, sessionId);
    }

    @Override
    public void close() {
        ResourceLoader.removeSyncEntry(appContext, sessionId);
        changeListener = null;
    }

}

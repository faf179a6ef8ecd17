/*
 * Reads the file at the URL's path and, for .json files, processes the parsed items according to
 * the URL's query parameters before wrapping the result in a JsonNode. The items array is found
 * under itemcontentkey, or under items by default. uidkey turns on merging of stored per-item
 * modifications, and match together with matchpattern turns on regex filtering. Modifications are
 * applied before filtering, so the filter sees the modified values. Other files are returned as
 * plain text, and a locale change rebuilds the loader with the same instance id.
 */
package se.lanteno.dynapp.content;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.content.modifications.ModificationStore;

/**
 * Loads JSON content like {@link DefaultContentProvider} and applies the local
 * modifications and the pattern filter given as query parameters of the URL.
 */
public class PreprocessorContentProvider implements ContentProvider2, LocaleListener {

    private static final String TAG = PreprocessorContentProvider.class.getSimpleName();

    private final String instanceId = UUID.randomUUID().toString();

    private ResourceLoader store;

    private final Context appContext;

    private LocaleListener listener;

    public PreprocessorContentProvider(Context context) {
        this.appContext = context;
        this.store = new ResourceLoader(context, instanceId);
    }

    /**
     * Builds a new array in the original order. Each item's fields are overwritten with those in
     * the row ModificationStore holds for this file and the item's uid, and the items themselves
     * are changed in place; items with no row pass through unchanged. An item that is not an
     * object, or has no value under uidKey, throws JSONException.
     */
    private JSONArray applyModifications(JSONArray items, String contentFile, String uidKey) throws JSONException {
        if (items == null) {
            return null;
        }
        JSONArray modifiedItems = new JSONArray();
        ModificationStore store = ModificationStore.getInstance();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject modification = store.getRow(contentFile, item.getString(uidKey));
            if (modification == null) {
                // unchanged items
                modifiedItems.put(item);
            } else {
                // items with modifications on them
                Iterator<String> keys = modification.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    item.put(k, modification.get(k));
                }
                modifiedItems.put(item);
            }
        }
        return modifiedItems;
    }

    private void applyLocalChanges(String path, JSONObject result, String itemsKey, String uidKey) {
        JSONArray items = result.optJSONArray(itemsKey);
        // Removed before the put so a null items array leaves the key absent rather than holding
        // a stale value.
        try {
            // If applyModifications throws, the remove and put are skipped, so the result keeps
            // its original items.
            JSONArray modifiedItems = applyModifications(items, path, uidKey);
            result.remove(itemsKey);
            result.put(itemsKey, modifiedItems);
        } catch (JSONException e) {
            Log.e(TAG, "Could not add local modifications", e);
        }
    }

    private void filterByPattern(Uri u, JSONObject result, String itemsKey, String uidKey) {
        try {
            String pattern = u.getQueryParameter("matchpattern");
            JSONArray originalItems = result.optJSONArray(itemsKey);
            if (originalItems == null) {
                return;
            }
            JSONArray filtered = new JSONArray();
            for (int i = 0; i < originalItems.length(); ++i) {
                JSONObject obj = originalItems.getJSONObject(i);
                String toMatch = obj.optString(uidKey, null);
                if (toMatch != null) {
                    // matches requires the whole value to fit the pattern: news-.* keeps news-1
                    // and drops sport-2, while news on its own would keep neither. Items with no
                    // value under uidKey are dropped.
                    if (toMatch.matches(pattern)) {
                        filtered.put(obj);
                    }
                }
            }
            // The filtered array is put only after the loop, so any failure, such as a missing
            // matchpattern or a non-object item, is logged below and leaves the items unfiltered.
            result.put(itemsKey, filtered);
        } catch (Exception e) {
            Log.e(TAG, "Could not match with pattern", e);
        }
    }

    private JSONObject parseJson(String url, String contents) throws IOException {
        JSONObject result;
        try {
            result = new JSONObject(contents);
        } catch (JSONException parseAsObjectError) {
            try {
                JSONArray array = new JSONArray(contents);
                // A top-level array becomes the value of items in a new object, e.g. [1,2] turns
                // into an object whose items is [1,2].
                result = new JSONObject().put("items", array);
            } catch (JSONException parseOtherError) {
                IOException io = new IOException("Could not load items for: " + url);
                // The cause attached is the object parse error, not the array one.
                io.initCause(parseAsObjectError);
                throw io;
            }
        }
        return result;
    }

    private String getItemsKey(Uri uri) {
        String itemsKey = uri.getQueryParameter("itemcontentkey");
        if (TextUtils.isEmpty(itemsKey)) {
            itemsKey = "items";
        }
        return itemsKey;
    }

    @Override
    public void onLocaleChanged(String localeCode) {
        this.store = new ResourceLoader(appContext, instanceId);
        if (listener != null) {
            listener.onLocaleChanged("");
        }
    }

    @Override
    public Object load(String url) throws IOException {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        String contents = this.store.readVerifiedString(path);
        // The extension test ignores case, so DATA.JSON is parsed as well; query parameters are
        // ignored for any other file.
        if (!path.toLowerCase().endsWith(".json")) {
            // return plain text
            return contents;
        }
        // Example: feed.json?uidkey=id&match=id&matchpattern=a.* parses feed.json, merges stored
        // changes by id, then keeps only the items whose id starts with a.
        JSONObject result = parseJson(url, contents);
        String itemsKey = getItemsKey(uri);
        String uidKey = uri.getQueryParameter("uidkey");
        if (!TextUtils.isEmpty(uidKey)) {
            applyLocalChanges(path, result, itemsKey, uidKey);
        }
        String uidKeyForMatch = uri.getQueryParameter("match");
        if (!TextUtils.isEmpty(uidKeyForMatch)) {
            filterByPattern(uri, result, itemsKey, uidKeyForMatch);
        }
        return new JsonNode(result);
    }

    @Override
    public Uri resolveUri(String path) throws FileNotFoundException {
        return this.store.getUri(path);
    }

    @Override
    public boolean exists(String path) {
        return this.store.existsLocally(path);
    }

    @Override
    public void setListener(LocaleListener listener) {
        this.listener = listener;
        // Registers this provider with ResourceLoader under its instance id; close removes that
        // entry again.
        ResourceLoader.recordSyncFile(appContext, this, instanceId);
    }

    @Override
    public void close() {
        ResourceLoader.removeSyncEntry(appContext, instanceId);
        this.listener = null;
    }
}

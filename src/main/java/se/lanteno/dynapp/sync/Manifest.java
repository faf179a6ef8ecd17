/*
 * Holds the local index of synced items as a map from name to ManifestEntry, plus one revision
 * etag for the whole manifest. load reads ".manifest.json" through ResourceLoader and the etag
 * from private SharedPreferences. write serializes the map back through the local cache and can
 * also persist the etag. parse builds a new map and swaps it in only when every key has been read,
 * so a failed parse leaves the current entries as they were. Static helpers write If-None-Match
 * and read ETag headers without quotes.
 */
package se.lanteno.dynapp.sync;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.local.LocalCacheFactory;

public class Manifest {

    /**
     * Kept apart from the JSON file, in a SharedPreferences file whose name and key are both
     * "dynapp.local.manifest.etag".
     */
    private String etag;

    private Map<String, ManifestEntry> entries = new HashMap<String, ManifestEntry>();

    public static void setIfNoneMatch(HttpMessage m, String etag) {
        // The bare stored etag is wrapped in quotes, so abc is sent as "abc".
        m.setHeader("If-None-Match", "\"" + etag + "\"");
    }

    /**
     * A missing file or a parse error both yield an empty manifest with a null etag, because
     * loadEtag runs only after a successful parse.
     */
    public static Manifest load(Context context) {
        ResourceLoader loader = new ResourceLoader(context);
        try {
            String content = loader.readString(".manifest.json");
            Manifest manifest = new Manifest();
            manifest.parse(content);
            manifest.loadEtag(context);
            return manifest;
        } catch (IOException e) {
            return new Manifest();
        }
    }

    private void loadEtag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dynapp.local.manifest.etag", Context.MODE_PRIVATE);
        // Null until write has been called with saveEtag set to true.
        etag = prefs.getString("dynapp.local.manifest.etag", null);
    }

    public static String parseEtag(HttpMessage response) {
        String etag = null;
        // Returns null for a null response or a missing header; replaceAll removes every quote, so
        // "abc" becomes abc.
        if (response != null && response.getFirstHeader("ETag") != null) {
            etag = response.getFirstHeader("ETag").getValue().replaceAll("\"", "");
        }
        return etag;
    }

    private void saveEtag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dynapp.local.manifest.etag", Context.MODE_PRIVATE);
        prefs.edit().putString("dynapp.local.manifest.etag", etag).apply();
    }

    /**
     * Returns the entry's etag rather than the entry itself, and null when the name is not
     * indexed.
     */
    public String getItem(String name) {
        ManifestEntry entry = entries.get(name);
        return (entry != null) ? entry.getEtag() : null;
    }

    /**
     * A live view of the map: put and removeAll show through it, but after parse replaces the map
     * it still reflects the old one.
     */
    public Collection<ManifestEntry> getItems() {
        return entries.values();
    }

    public String getEtag() {
        return etag;
    }

    public Set<String> getKeys() {
        return entries.keySet();
    }

    /**
     * Store the manifest without persisting the revision etag.
     */
    public void save(Context context) throws IOException {
        // The previously persisted revision etag is left unchanged.
        write(context, false);
    }

    /**
     * Write manifest to cache. If saveEtag, the revision etag
     * will also be persisted.
     */
    public void write(Context context, boolean saveEtag) throws IOException {
        // The JSON is built before anything is stored, so a serialization failure writes nothing;
        // the etag is persisted only once the store call returns.
        String json = toJson();
        ByteArrayInputStream stream = new ByteArrayInputStream(json.getBytes("UTF-8"));
        LocalCacheFactory.getCache(context).store(context, ".manifest.json", stream);
        if (saveEtag) {
            saveEtag(context);
        }
    }

    /** Populate the index from the given JSON string. */
    public void parse(String content) throws IOException {
        Map<String, ManifestEntry> newEntries =
                new HashMap<String, ManifestEntry>();
        try {
            JSONObject object = new JSONObject(content);
            // names() is null for an empty object, so "{}" produces an empty index instead of
            // failing.
            JSONArray keys = object.names();
            if (keys == null) {
                keys = new JSONArray();
            }
            for (int index = 0; index < keys.length(); index++) {
                String key = keys.optString(index, null);
                ManifestEntry entry;
                try {
                    // Nested JSONObject holding the item properties
                    entry = new ManifestEntry(key, object.getJSONObject(key));
                } catch (JSONException e) {
                    // Flat string value
                    entry = new ManifestEntry(key, object.getString(key));
                }
                newEntries.put(key, entry);
            }
        } catch (JSONException e) {
            throw new IOException("Failed to populate index: " + e);
        }
        // Assigned only after the loop completes, which keeps the swap all-or-nothing.
        entries = newEntries;
    }

    /**
     * Names that are absent are ignored; the change stays in memory until the manifest is written.
     */
    public void removeAll(Collection<String> keysToRemove) {
        for (String name : keysToRemove) {
            entries.remove(name);
        }
    }

    /**
     * Each entry serializes itself; the key order follows HashMap iteration and is therefore
     * unspecified.
     */
    public String toJson() throws IOException {
        try {
            JSONObject object = new JSONObject();
            for (String name : entries.keySet()) {
                object.put(name, entries.get(name).toJson());
            }
            return object.toString();
        } catch (JSONException e) {
            throw new IOException("Failed to serialize index: " + e);
        }
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * An entry with the same name replaces the existing one.
     */
    public void put(ManifestEntry entry) {
        entries.put(entry.getName(), entry);
    }

}

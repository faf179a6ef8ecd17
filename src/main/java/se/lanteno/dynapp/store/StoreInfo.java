/*
 * Describes one configured store: its name, optional locale, URL, sync mode and auth type, parsed
 * from the stores array of the configuration JSON. It builds the HTTP GET for the store, adding
 * auth headers for DYNAPP and the last event id reported by the store's DocumentStore. It also
 * derives the key and the cache file name that keep locale variants of one store apart.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.sync.SyncService;

/**
 * A description of a store.
 */
public class StoreInfo {

    private static final String TAG = "i";
    private String name;
    private String locale;
    private String url;
    private RefreshMode syncMode;
    private AuthType authType;

    private boolean defaultLocale;

    private static StoreInfo parse(JSONObject json) throws JSONException {
        StoreInfo storeInfo = new StoreInfo();
        storeInfo.url = json.getString("url");
        storeInfo.name = json.getString("name");
        // A missing locale stays null, which getKey, getCacheFile and StoreConfiguration.findStore
        // treat as a locale-free store.
        storeInfo.locale = json.optString("locale", null);
        storeInfo.defaultLocale = json.optBoolean("defaultlocale", false);
        try {
            // sync and authtype are matched case-insensitively. A missing or unknown value becomes
            // ALWAYS or NONE instead of failing the entry, while a missing url or name throws.
            storeInfo.syncMode = RefreshMode.valueOf(json.optString("sync", RefreshMode.ALWAYS.name()).toUpperCase());
        } catch (IllegalArgumentException e) {
            storeInfo.syncMode = RefreshMode.ALWAYS;
        }
        try {
            storeInfo.authType = AuthType.valueOf(json.optString("authtype", AuthType.NONE.name()).toUpperCase());
        } catch (IllegalArgumentException e) {
            storeInfo.authType = AuthType.NONE;
        }
        return storeInfo;
    }

    public static List<StoreInfo> parseListOf(JSONObject json) throws JSONException {
        // Each entry is parsed on its own, and a bad one is logged and skipped, so the result may
        // be shorter than the array. Only a missing stores array throws.
        JSONArray array = json.getJSONArray("stores");
        List<StoreInfo> storeInfos = new ArrayList<StoreInfo>();
        for (int i = 0; i < array.length(); i++) {
            try {
                storeInfos.add(parse(array.getJSONObject(i)));
            } catch (Exception e) {
                Log.e(TAG, "Invalid configuration", e);
            }
        }
        return storeInfos;
    }

    public HttpGet buildRequest(Context context, DynappConfig config) {
        HttpGet get = new HttpGet(url);
        SyncService.addDynappHeaders(get);
        get.setHeader("Accept", "application/json");

        // USER and NONE add no auth headers here.
        if (authType == AuthType.DYNAPP) {
            get.addHeader(config.getBasicAuthHeader());
            get.addHeader(config.getInstallationHeader());
        }

        // The id comes from the DocumentStore chosen by this store's name, and the header is set
        // only when that store returns one.
        String lastEventId = DocumentStoreFactory.getInstance(context).getStore(name).getLastEventId(this);
        if (lastEventId != null) {
            get.setHeader("Last-Event-ID", lastEventId);
        }
        return get;
    }

    public void deleteCache(Context context) {
        getCacheFile(context).delete();
    }

    public String getLocale() {
        return locale;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        // news with locale sv gives news-sv, and news without a locale gives news. getCacheFile
        // uses the same suffix, e.g. update-news-sv.json.
        return name + (locale != null ? "-" + locale : "");
    }

    public RefreshMode getSyncMode() {
        return syncMode;
    }

    @Override
    public String toString() {
        return name + " - " + url + " - " + (locale == null ? "" :locale) + " - " + syncMode + " - " + authType;
    }

    public File getCacheFile(Context context) {
        String localeSuffix = locale == null ? "" : "-" + locale;
        return new File(context.getCacheDir(), "update-" + name + localeSuffix + ".json");
    }

    public boolean isDefaultLocale() {
        return defaultLocale;
    }
}

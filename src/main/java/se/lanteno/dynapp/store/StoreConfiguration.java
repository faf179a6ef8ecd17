package se.lanteno.dynapp.store;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ResourceLoader;

/**
 * Description of the store/stores available to the app.
 */
public class StoreConfiguration {

    private static final String TAG = "e";

    private final List<StoreInfo> stores = new ArrayList<StoreInfo>();

    public StoreConfiguration() {
    }

    /**
     * When readConfigJson returns null the configuration stays empty and findStoreForUri matches
     * nothing. Entries that fail to parse are dropped by StoreInfo.parseListOf, but a missing
     * stores array throws JSONException.
     */
    public static StoreConfiguration load(ResourceLoader loader) throws IOException, JSONException {
        StoreConfiguration configuration = new StoreConfiguration();
        JSONObject config = readConfigJson(loader);
        if (config != null) {
            configuration.stores.addAll(StoreInfo.parseListOf(config));
        }
        return configuration;
    }

    /**
     * Returns a {@link StoreInfo} describing the store if
     * it exists in the configuration.
     *
     * @param name
     *            The name of the store to check for.
     * @return The store info.
     */
    private StoreInfo findStore(String language, final String name) {
        StoreInfo foundStore = null;
        for (StoreInfo store : stores) {
            // Among entries with no locale or with the given language, the last match wins. A
            // default-locale entry is taken only while nothing has matched yet. E.g. with [news/en
            // default, news/sv], language de gives news/en and language sv gives news/sv.
            if (store.getName().equals(name)
                    && (store.getLocale() == null
                    || store.getLocale().equals(language)
                    || (foundStore == null && store.isDefaultLocale()))) {
                foundStore = store;
            }
        }
        return foundStore;
    }

    public static JSONObject readConfigJson(ResourceLoader loader) throws IOException {
        try {
            // An empty documentstore value means no stores and yields null. Invalid JSON or a
            // missing documentstore key becomes a ConfigurationException.
            JSONObject root = new JSONObject(loader.readVerifiedString("root.json"));
            String documentStoreConfig = root.getString("documentstore");
            if (TextUtils.isEmpty(documentStoreConfig)) {
                return null;
            }
            return new JSONObject(loader.readVerifiedString(documentStoreConfig));
        } catch (JSONException e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Returns the current document store configuration.
     */
    public List<StoreInfo> getStores() {
        return Collections.unmodifiableList(stores);
    }

    public boolean isCurrentLocale(StoreInfo store) {
        // A store counts as current when its locale equals that of the entry findStore picks for
        // the device language, or both locales are null; entries are compared by locale, not by
        // identity.
        StoreInfo currentStore = findStore(LocalizationManager.getInstance().getLocale().getLanguage(), store.getName());
        if (currentStore == null) {
            return false;
        } else if (currentStore.getLocale() != null) {
            return currentStore.getLocale().equals(store.getLocale());
        } else {
            return store.getLocale() == null;
        }
    }

    /**
     * Looks for a {@link StoreInfo} matching the provided uri.
     */
    public StoreInfo findStoreForUri(String contentUri) {
        if (TextUtils.isEmpty(contentUri)) {
            Log.w(TAG, "Can not resolve store configuration without uri");
            return null;
        }

        final String language = LocalizationManager.getInstance().getLocale().getLanguage();
        Uri uri = Uri.parse(contentUri);
        final String storeName = uri.getAuthority();
        if (TextUtils.isEmpty(uri.getScheme()) || !uri.getScheme().equals("store")
                || TextUtils.isEmpty(storeName)) {
            return null;
        }

        return findStore(language, storeName);
    }
}

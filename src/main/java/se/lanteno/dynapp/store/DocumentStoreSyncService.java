package se.lanteno.dynapp.store;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ResourceLoader;

/**
 * Syncs every configured store in turn. IntentService handles each start request on its single
 * worker thread.
 */
public class DocumentStoreSyncService extends IntentService {

    private static final String TAG = DocumentStoreSyncService.class.getName();

    /**
     * One HTTP client is shared by all stores synced by this service instance.
     */
    private final DefaultHttpClient httpClient = new DefaultHttpClient();

    public DocumentStoreSyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            // Localization must be initialised before the locale checks below can be made.
            LocalizationManager.init(this);
            StoreConfiguration stores = StoreConfiguration.load(new ResourceLoader(this));
            DynappConfig config = DynappConfig.load(this);

            for (StoreInfo store: stores.getStores()) {
                // The try is per store, so an IO failure on one store does not stop the remaining
                // stores from syncing.
                try {
                    // LOCALE stores sync only for the variant that the current language resolves
                    // to.
                    if (store.getSyncMode() == RefreshMode.LOCALE && !stores.isCurrentLocale(store)) {
                        Log.d(TAG, "Skipping " + store + " as it is not the current locale");
                        continue;
                    }

                    Log.d(TAG, "Syncing store: " + store);
                    UpdateFetcher.performUpdate(this, config, httpClient, store);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to sync store: " + store, e);
                }
            }

        } catch (ConfigurationException e) {
            // Nothing to sync without a readable store configuration
        } catch (IOException e) {
            // ConfigurationException is an IOException, but it is caught first. Only other read
            // failures reach this handler.
            Log.e(TAG, "Failed to parse configuration", e);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid configuration", e);
        }
    }

}

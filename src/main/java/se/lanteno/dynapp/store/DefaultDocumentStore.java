/*
 * Implements DocumentStore by building a new StoreDatabase2 for the given StoreInfo on each call,
 * always with the application context captured at construction. getLastEventId returns that
 * database's last value, and clear runs a DeltaParser update against it. IO or JSON failures in
 * clear are logged and rethrown as IllegalStateException with the store info in the message.
 * createProvider hands out a DefaultDocumentStoreProvider for the same StoreInfo, and init does
 * nothing.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;

import se.lanteno.dynapp.content.ContentProvider2;

/**
 * Default store log and provider factory
 */
public class DefaultDocumentStore implements DocumentStore {

    private static final String TAG = DefaultDocumentStore.class.getSimpleName();

    private final Context appContext;

    public DefaultDocumentStore(Context context) {
        // Storing the application context rather than the given one keeps a short-lived context,
        // such as an Activity, from being held by the store.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public String getLastEventId(StoreInfo info) {
        StoreDatabase2 storeDatabase = new StoreDatabase2(this.appContext,
                info);
        return storeDatabase.getLast();
    }

    @Override
    public void clear(final StoreInfo storeInfo) {
        UpdateParser parser = new DeltaParser();
        StoreDatabase2 storeDatabase = new StoreDatabase2(this.appContext, storeInfo);
        try {
            // Any IOException or JSONException ends up as the cause of the unchecked exception
            // below, so callers see one failure type.
            parser.applyUpdate(this.appContext, storeDatabase, storeInfo);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Failed to apply update for " + storeInfo, e);
            throw new IllegalStateException("Failed to clear store " + storeInfo, e);
        }
    }

    @Override
    public ContentProvider2 createProvider(Context outerContext,
            StoreInfo storeInfo) {
        return new DefaultDocumentStoreProvider(outerContext, storeInfo);
    }

}

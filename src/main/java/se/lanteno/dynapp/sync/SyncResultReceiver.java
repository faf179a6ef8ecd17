package se.lanteno.dynapp.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.Set;

import se.lanteno.dynapp.ResultListener;

/**
 * A convenience class to interface the SyncService from Activities.
 */
public final class SyncResultReceiver extends ResultReceiver {

    /**
     * Callback for status of sync operation
     */
    private ResultListener listener;

    /**
     * Results are delivered on the thread of the given handler.
     */
    public SyncResultReceiver(Handler handler, ResultListener listener) {
        super(handler);

        this.listener = listener;
    }

    /**
     * Creates an Intent for the SyncService to update the named item.
     * 
     * @param context the context that will post the intent
     * @param item the item to update, as presented by {@link SyncResultReceiver#onReceiveResult(int, Bundle)}
     * @param listener notified upon receiving a result
     * @return Intent for the sync service
     * @see SyncService#onHandleIntent(Intent) 
     * @see SyncService#updateItem(Manifest, ManifestEntry)
     */
    public static Intent createItemIntent(Context context, String item, ResultListener listener) {
        // new Handler() binds to the Looper of the calling thread. It throws on a thread without
        // one, and results come back on that thread.
        SyncResultReceiver receiver = new SyncResultReceiver(new Handler(), listener);
        Intent intent = new Intent(context, SyncService.class);
        // sendResult reads the receiver back under this same key.
        intent.putExtra("dynapp.changereceiver", receiver);
        intent.putExtra("item", item);
        return intent;
    }

    /**
     * Creates an Intent for the SyncService to update the named items.
     * 
     * @param context the context that will post the intent
     * @param items the items to update
     * @param listener notified upon receiving a result
     * @return Intent for the sync service
     * @see SyncService#onHandleIntent(Intent)
     * @see SyncService#updateItems(Manifest, Set)
     */
    public static Intent createItemsIntent(Context context, Set<String> items, ResultListener listener) {
        SyncResultReceiver receiver = new SyncResultReceiver(new Handler(), listener);
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("dynapp.changereceiver", receiver);
        intent.putExtra("items", items.toArray(new String[items.size()]));
        return intent;
    }

    /**
     * Utility method for intent receivers to send results.
     * 
     * @param resultCode the result to return. Currently -1 for failure, 0 for not modified and 1
     *            for success are used.
     * @param intent the intent of to deliver the result
     */
    public static void sendResult(int resultCode, Intent intent) {
        // With no receiver, the result is dropped. Only the "item" extra is echoed, so for the
        // "items" and full-sync intents the listener gets null.
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("dynapp.changereceiver");
        if (receiver != null) {
            Bundle data = new Bundle();
            data.putString("item", intent.getStringExtra("item"));
            receiver.send(resultCode, data);
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

        String item = null;
        if (resultData != null) {
            item = resultData.getString("item");
        }

        if (listener != null) {
            listener.onResult(resultCode, item);
        }
        // The listener is dropped after the first result, so it is called at most once.
        listener = null;
    }

}

/*
 * Delivers sync-completion times to SyncTimeListener objects through LocalBroadcastManager.
 * sendSyncCompleted broadcasts an intent that carries the time. Each added listener is wrapped in
 * its own receiver, which is registered for that action. A static map from listener to receiver,
 * guarded by synchronizing on the map, lets removeListener unregister the same receiver and turns
 * a repeated add into a logged no-op.
 */
package se.lanteno.dynapp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Cross-thread "pub-sub" for sync results.
 * </p>
 *
 */
public class SyncBroadcaster {

    private static final String TAG = "k";

    /**
     * Built from the class name, so the action string is specific to this class.
     */
    private static final String ACTION_SYNC_COMPLETED =
            SyncBroadcaster.class.getName() + ".SYNC_COMPLETED";

    /**
     * Keyed by listener equals and hashCode, and holds a strong reference to each listener until
     * it is removed.
     */
    private final static Map<SyncTimeListener, ListenerReceiver> listeners =
            new HashMap<SyncTimeListener, ListenerReceiver>();

    static void sendSyncCompleted(Context context, long time) {
        Intent i = new Intent(ACTION_SYNC_COMPLETED);
        i.putExtra("time", time);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * A listener whose equals matches one already registered is not registered again.
     */
    public static void addListener(Context context, SyncTimeListener l) {
        synchronized (listeners) {
            if (listeners.containsKey(l)) {
                Log.w(TAG, "Listener already registered: " + l);
                return;
            }
            ListenerReceiver receiver = new ListenerReceiver(l);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                    new IntentFilter(ACTION_SYNC_COMPLETED));
            listeners.put(l, receiver);
        }
    }

    /**
     * Unregisters a listener added with addListener, so it is neither notified nor kept.
     */
    public static void removeListener(Context context, SyncTimeListener l) {
        synchronized (listeners) {
            // Removing a listener that was never added does nothing.
            ListenerReceiver receiver = listeners.remove(l);
            if (receiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }
        }
    }

    private final static class ListenerReceiver extends BroadcastReceiver {

        private SyncTimeListener listener;

        private ListenerReceiver(SyncTimeListener l) {
            listener = l;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to -1 when the intent carries no "time" extra.
            long time = intent.getLongExtra("time", -1L);
            listener.onSyncCompleted(time);
        }

    }

}

package se.lanteno.dynapp.sync;

/**
 * An object implementing this interface will receive notification
 * of syncs and their timestamp via a local broadcast.
 *
 */
public interface SyncTimeListener {

    /**
     * Called when a sync has completed.
     */
    void onSyncCompleted(long time);

}

package se.lanteno.dynapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import se.lanteno.dynapp.sync.SyncResultReceiver;

@Deprecated
public final class SyncService2 extends Service {

    /**
     * Creates an Intent for the item with the given uuid.
     *
     * @param context Context from an activity
     * @param uuid    id of the item
     * @param result  listener for the result
     * @return Intent
     */
    @Deprecated
    public static Intent createIntent(Context context, String uuid, ResultListener result) {
        // Only delegates. This class builds no intent of its own.
        return SyncResultReceiver.createItemIntent(context, uuid, result);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}

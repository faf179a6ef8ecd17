/*
 * Starts SyncService, either for all items or for one file, and records when a full sync was last
 * requested. Each requestSync variant stamps the current time into preferences before starting the
 * service, and getTimeSinceLastCheck reads that stamp back. cancelSync cancels any alarm that
 * matches the PendingIntent built by createSyncPendingIntent.
 */
package se.lanteno.dynapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import se.lanteno.dynapp.sync.SyncResultReceiver;
import se.lanteno.dynapp.sync.SyncService;

public final class SyncScheduler {

    public static void cancelSync(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createSyncPendingIntent(context));
    }

    /**
     * Sync all items and record the time of this check.
     */
    public static void requestSync(Context context) {
        // A null listener means no result receiver is attached to the intent.
        requestSync(context, null);
    }

    /**
     * Sync all items and record the time of this check.
     */
    public static void requestSync(Context context, ResultListener listener) {
        // Uses a foreground-service start on API 26 (O) and above.
        requestSyncNow(context, listener, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    /**
     * Sync all items and record the time of this check.
     */
    public static void requestSyncNow(Context context, ResultListener listener,
                                      boolean withStartForegroundService) {
        SharedPreferences lastCheckedPrefs = context.getSharedPreferences("dynapp.checknow.last",
                Context.MODE_PRIVATE);

        // commit stores the timestamp synchronously before the service starts, so
        // getTimeSinceLastCheck sees the new value at once.
        lastCheckedPrefs.edit().putLong("dynapp.checknow.last", System.currentTimeMillis())
                .commit();

        Intent intent = new Intent(context, SyncService.class);
        if (listener != null) {
            // The no-argument Handler binds to the calling thread's Looper, so results arrive on
            // that thread. Calling this from a thread without a Looper throws.
            Handler handler = new Handler();
            SyncResultReceiver receiver = new SyncResultReceiver(handler, listener);
            intent.putExtra("dynapp.changereceiver", receiver);
            intent.putExtra("item", "");
        }

        // ContextCompat.startForegroundService calls startForegroundService on API 26 and above
        // and plain startService below.
        if (withStartForegroundService) {
            intent.putExtra("foreground", true);
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Ask the sync service to sync a single file.
     */
    public static void syncItem(Context context, String file) {
        // Always a plain startService, whatever the API level.
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("item", file);
        context.startService(intent);
    }

    private static PendingIntent createSyncPendingIntent(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        // Request code 0 and no extras, so cancelSync matches any PendingIntent built the same way
        // for SyncService.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
    
    public static long getTimeSinceLastCheck(Context context) {
        SharedPreferences lastCheckedPrefs = context.getSharedPreferences("dynapp.checknow.last", Context.MODE_PRIVATE);

        // With no stored stamp, the default of 0 makes the result the full current epoch time in
        // milliseconds.
        long lastCheckedTime = lastCheckedPrefs.getLong("dynapp.checknow.last", 0);

        long currentTime = System.currentTimeMillis();
        // A clock earlier than the stored stamp yields 0 instead of a negative duration.
        if (currentTime > lastCheckedTime) {
            long timeSinceLastUpdate = currentTime - lastCheckedTime;
            return timeSinceLastUpdate;
        }
        return 0;
    }
    
}

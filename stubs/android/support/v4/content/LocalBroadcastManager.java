// Stand-in for android.support.v4.content.LocalBroadcastManager of the Android support library
// (com.android.support:support-v4, not served), which AltBeacon 2.12.3 calls; without Jetifier its
// calls are not rewritten to AndroidX, so this passes them to the AndroidX LocalBroadcastManager.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final androidx.localbroadcastmanager.content.LocalBroadcastManager delegate;

    private LocalBroadcastManager(androidx.localbroadcastmanager.content.LocalBroadcastManager delegate) {
        this.delegate = delegate;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        androidx.localbroadcastmanager.content.LocalBroadcastManager delegate =
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
        if (instance == null || instance.delegate != delegate) {
            instance = new LocalBroadcastManager(delegate);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        delegate.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        delegate.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        return delegate.sendBroadcast(intent);
    }
}

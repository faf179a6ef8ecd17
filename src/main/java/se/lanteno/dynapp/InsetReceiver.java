/*
 * Forwards top-inset update broadcasts to a callback. register subscribes the receiver through
 * LocalBroadcastManager to the action that WindowInsets sends when the top inset changes.
 * onReceive calls the callback without reading the intent. The registered flag turns repeated
 * register or unregister calls into no-ops.
 */
package se.lanteno.dynapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class InsetReceiver extends BroadcastReceiver {

    public interface InsetCallback {

        void onInsetChanged();

    }

    private final InsetCallback callback;
    /**
     * Guards register and unregister, so a second register does not subscribe twice and an
     * unregister without a prior register does nothing.
     */
    private boolean registered = false;

    public InsetReceiver(InsetCallback callback) {
        this.callback = callback;
    }

    public void register(Context context) {
        if (!registered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(
                    WindowInsets.ACTION_INSET_TOP_UPDATED));
            registered = true;
        }
    }

    public void unregister(Context context) {
        if (registered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onInsetChanged();
    }
}

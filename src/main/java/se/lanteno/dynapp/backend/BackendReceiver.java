package se.lanteno.dynapp.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

/**
 * Receives the result of a BackendService request as a string (ResultFormat.STRING). The request
 * is sent with getAction() as its tag, and the result is broadcast locally to that action with
 * "se.lanteno.dynapp-status_code" and the body as the String extra "se.lanteno.dynapp-result", or
 * with "se.lanteno.dynapp-error" on failure.
 */
public abstract class BackendReceiver extends BroadcastReceiver {

    private static String createAction() {
        return "se.lanteno.dynapp.backend-" + UUID.randomUUID();
    }
    private final String action = createAction();
    private boolean registered = false;
    public String getAction() {
        return action;
    }

    public void register(Context context) {
        if (!registered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(action));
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
        if (intent.hasExtra("se.lanteno.dynapp-error")) {
            onError(intent.getStringExtra("se.lanteno.dynapp-error"));
        } else {
            onResult(intent.getIntExtra("se.lanteno.dynapp-status_code", 0), intent.getStringExtra("se.lanteno.dynapp-result"));
        }
    }
    public abstract void onResult(int statusCode, String result);
    public abstract void onError(String message);
}

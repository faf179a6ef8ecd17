package se.lanteno.dynapp.extras;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ThemeReceiver extends BroadcastReceiver {

	private final static String TAG = ThemeReceiver.class.getSimpleName();

	// Is the Receiver registered?
	private boolean registered;

	// The listener to be notifed when the theme updates
	private ThemeListener listener;

	// Listener definition, used to notify
	public interface ThemeListener {
		void onThemeChanged();
	}

	public ThemeReceiver(ThemeListener listener) {
		// Set the listener
		this.listener = listener;
	}

	/**
	 * Registers at once; the caller must call unregister with a context.
	 */
	public static ThemeReceiver create(Context context, ThemeListener listener) {
		ThemeReceiver receiver = new ThemeReceiver(listener);
		receiver.register(context);
		return receiver;
	}

	public static void sendThemeChanged(final Context context) {
		// The action is the class name, matching the filter in register.
		Intent intent = new Intent(ThemeReceiver.class.getName());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.i(TAG, "Theme updated!");
	}

	public void register(Context context) {
		// The flag makes repeated register and unregister calls no-ops, so each instance registers
		// at most once.
		if (!registered) {
			registered = true;
			// Register to the local broadcast manager
			LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ThemeReceiver.class.getName()));
		}
	}

	public void unregister(Context context) {
		if (registered) {
			registered = false;
			// Unregister from the local broadcast manager
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Notify the listener
		if (null != this.listener) {
			this.listener.onThemeChanged();
		}
	}
}

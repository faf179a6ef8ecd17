package se.lanteno.dynapp.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Scope;

/**
 * Publishes whether the device has a connected network, both into Environment and as an
 * application-scope event.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	private static ConnectivityReceiver registered;

	/**
	 * Listens for connectivity changes for the rest of the process; later calls do nothing. The
	 * sticky broadcast gives the current state at once.
	 */
	public static synchronized void register(Context context) {
		if (registered == null) {
			registered = new ConnectivityReceiver();
			context.getApplicationContext().registerReceiver(registered,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}
	
	/**
	 * The flag travels as the string "true" or "false": it is stored under the environment key and
	 * sent as the event payload.
	 */
	private void setInternetAvailable(Context context, boolean value) {
		String val = String.valueOf(value);
		Environment.getInstance().put("env_device_internet_available", val);
		// The receiver's context is not the application, whose bus holds application events.
		EventBus2.Companion.post(context.getApplicationContext(), new Event(Scope.APPLICATION,"event:device/internet/connected", val, true));
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		// No active network counts as offline, and so does a network that exists but is not yet
		// connected.
		setInternetAvailable(context, activeNetwork != null && activeNetwork.isConnected());
	}

}

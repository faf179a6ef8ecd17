package se.lanteno.dynapp.mediaplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Connects to the media player service, creating it if needed, and keeps
 * a handle to it.
 */

public class ServiceConnector implements ServiceConnection {

	private static final String TAG = ServiceConnector.class.getSimpleName();
	private MediaPlayerService service = null;  // A possible handle to the mediaplayer service 

	private final Context context;
	
	/**
	 * Binding starts here, but service stays null until onServiceConnected() runs later on the
	 * main thread. Until then getStatus() reports "unknown".
	 */
	public ServiceConnector(final Context context) {
		this.context = context;
		bindToService();
	}
	
	private void bindToService() {
		final Intent serviceIntent = new Intent(context, MediaPlayerService.class);
		context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
	}
	
	public void unbind() {
		// Needs an earlier bindService() with this connection; unbindService() throws
		// IllegalArgumentException otherwise.
		context.unbindService(this);
	}
	
	public JSONObject getStatus() {
		if (service == null) {
			// Every call made while unbound asks for another binding.
			bindToService();  // If something has gone wrong, try with a new connection
			final JSONObject status = new JSONObject();
			try {
				status.put("status", "unknown");  // is returned if the service is not running (there is no service connection established)
			} catch (JSONException e) {
				Log.e(TAG, "Couldn't create status in JSONObject", e);
			}
			return status;
		}
		return service.getStatus();
	}

	@Override
	public void onServiceConnected(final ComponentName className, final IBinder binder) {
		// The service runs in the same process, so the binder is the service's local binder
		final MediaPlayerService.LocalBinder localBinder = (MediaPlayerService.LocalBinder)binder;
		service = localBinder.getService();
	}

	@Override
	public void onServiceDisconnected(final ComponentName arg0) {
		// Called when the service's process goes away; the binding remains and Android reconnects
		// later.
		service = null;
	}
};

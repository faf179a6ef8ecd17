/*
 * Retries a location action after 60 ms when Dexter reports that another permission request is
 * still in progress; any other error is ignored.
 */
package se.lanteno.dynapp.component.location;

import android.content.Context;
import android.os.Handler;

import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequestErrorListener;

import se.lanteno.dynapp.Action;

class LocationPermissionErrorListener implements PermissionRequestErrorListener {
	final LocationComponent component;
	final Context context;
	final Action action;

	LocationPermissionErrorListener(LocationComponent component, Context context, Action action) {
		this.component = component;
		this.context = context;
		this.action = action;
	}

	@Override
	public void onError(DexterError error) {
		if (DexterError.REQUEST_ONGOING == error) {
			// Handler() binds to the calling thread's Looper, so onError must run on a thread that
			// has one.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					component.handleAction(context, action);
				}
			}, 60);
		}
	}
}

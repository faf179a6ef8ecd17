/*
 * Delivers device location fixes to location actions through a GoogleApiClient and the fused
 * location provider. Each action is first checked for fine location permission with Dexter, then
 * parsed into a LocationUpdateRequest kept in requests by id. START adds or replaces a request and
 * makes sure updates run; STOP removes one. Updates need a connected client, so
 * startUpdatesIfNeeded connects first and onConnected calls it again. Every fix goes to each
 * request, and stopUpdatesIfDone drops requests at their limit, ends updates once none is active
 * and disconnects an idle client.
 */
package se.lanteno.dynapp.component.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.AbstractComponent;
import se.lanteno.dynapp.component.ActionComponent;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.ComponentStateException;
import se.lanteno.dynapp.permission.PermissionListenerBase;

public class LocationComponent extends AbstractComponent implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	public static class LocationFactory implements ComponentFactory<ActionComponent> {
		@Override
		public String name() {
			return "location";
		}

		@Override
		public ActionComponent create(Context appContext) {
			return new LocationComponent(appContext);
		}
	}

	private static final String LOG_TAG = "b";
	private LocationRequest locationRequest;
	private final GoogleApiClient apiClient;
	/**
	 * True between requestLocationUpdates and removeLocationUpdates; it prevents requesting
	 * updates twice or removing updates that were never requested.
	 */
	private boolean updatesActive;
	/**
	 * Keyed by request id, so a second START for the same id replaces the first.
	 */
	private final Map<String, LocationUpdateRequest> requests = new HashMap<String, LocationUpdateRequest>();

	public LocationComponent(Context ctx) {
		super(ctx);
		GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(ctx);
		apiClientBuilder.addApi(LocationServices.API);
        apiClientBuilder.addConnectionCallbacks(this);
        apiClientBuilder.addOnConnectionFailedListener(this);
		this.apiClient = apiClientBuilder.build();
		createLocationRequest();
	}

	/**
	 * Synchronized so that fanning out a fix and pruning the map happen as one step. Each request
	 * filters by its own accuracy and counts only the fixes it accepts.
	 */
	private synchronized void publish(Location location) {
		Log.d(LOG_TAG, "Publishing location: " + location + " to " + requests.size() + " requests");
		for (LocationUpdateRequest request : requests.values()) {
			request.onLocation(getAppContext(), location);
		}
		stopUpdatesIfDone();
	}

	private void startUpdatesIfNeeded() {
		if (updatesActive) {
			Log.d(LOG_TAG, "Already started");
			return;
		}

		if (!apiClient.isConnected()) {
			apiClient.connect();
            // Will start updates once connected
			Log.d(LOG_TAG, "Connecting - waiting");
			return;
		}

		// Only a request still below its limit justifies updates. If every request has reached its
		// limit, the client is disconnected instead, for example when a restarted id's copied
		// count already equals its limit.
		boolean valid = false;
		for (LocationUpdateRequest request : requests.values()) {
			if (!request.limitReached()) {
				valid = true;
				break;
			}
		}
		if (valid) {
			Log.d(LOG_TAG, "Starting to request location updates");
			updatesActive = true;
			// Request location updates
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
		} else {
			Log.d(LOG_TAG, "No valid request");
			apiClient.disconnect();
		}


	}

	private void stopUpdatesIfDone() {
		Iterator<LocationUpdateRequest> iter = requests.values().iterator();
		boolean active = false;
		while (iter.hasNext()) {
			LocationUpdateRequest request = iter.next();
			if (request.limitReached()) {
				Log.d(LOG_TAG, "Fulfilled: " + request);
				iter.remove();
				request.sendFinished(getAppContext());
			} else {
				active = true;
			}
		}

		// This is also true for an empty map, so removing the last request ends updates. Only
		// updates that were requested are removed: the client may not be connected yet.
		if (!active && updatesActive) {
			Log.d(LOG_TAG, "Stopping location updates");
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			updatesActive = false;
		}

		if (apiClient.isConnected() && !updatesActive) {
			Log.d(LOG_TAG, "Disconnecting");
			apiClient.disconnect();
		}
	}

	@Override
	public boolean handleAction(final Context context, final Action action) {
		// Permission is checked on every action. The request is parsed and applied only in the
		// granted callback, and handleAction returns true before that outcome is known, even if
		// parsing later fails.
		Dexter.withContext(context).withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
			.withListener(new PermissionListenerBase(context, Manifest.permission.ACCESS_FINE_LOCATION) {
				@Override
				public void onPermissionGranted(PermissionGrantedResponse response) {
					final LocationUpdateRequest request;
					try {
						request = LocationUpdateRequest.parse(action.getParameter());
					} catch (ComponentStateException e) {
						Log.e(LOG_TAG, "Could not handle action", e);
						return;
					}

					switch (request.getCommand()) {
						case START:
							// Copying the old count keeps a restarted id's progress toward its
							// limit, so limit 5 with 3 fixes already delivered leaves 2 more.
							LocationUpdateRequest currentRequest = requests.get(request.getRequestId());
							if (currentRequest != null) {
								request.copyCountFrom(currentRequest);
							}
							requests.put(request.getRequestId(), request);
							request.sendActive(getAppContext());
							startUpdatesIfNeeded();
							break;
						case STOP:
							// finished is posted even if no request with this id was registered.
							requests.remove(request.getRequestId());
							request.sendFinished(getAppContext());
							stopUpdatesIfDone();
							break;
						default:
							Log.w(LOG_TAG, "Unexpected request " + request);
					}
				}
			})
			.withErrorListener(new LocationPermissionErrorListener(this, context, action))
			.check();
		return true;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(LOG_TAG, "Connection suspended");
		// Reconnects right away; updatesActive is left unchanged, so onConnected does not request
		// updates again while it is still true.
		apiClient.connect();
	}

	/**
	 * Sets up the location request used for location updates.
	 */
	protected void createLocationRequest() {
		// Create the location request
		LocationRequest locationRequest = new LocationRequest();
		// Asks for updates about every 2000 ms, accepts fixes as often as every 100 ms, and uses
		// high accuracy.
		locationRequest.setInterval(2 * 1000);
		locationRequest.setFastestInterval(100);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		this.locationRequest = locationRequest;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		startUpdatesIfNeeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i(LOG_TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
		// Every current request gets the error, but stopUpdatesIfDone removes only those at their
		// limit, so the rest stay registered.
		for (LocationUpdateRequest request : requests.values()) {
			request.sendError(getAppContext(), result.getErrorCode() + " Connection failed.");
		}
		stopUpdatesIfDone();
	}

	@Override
	public void onLocationChanged(Location location) {
		publish(location);
	}
}

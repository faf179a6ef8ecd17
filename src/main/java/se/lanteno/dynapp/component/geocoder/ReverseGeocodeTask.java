/*
 * Reverse-geocodes one LOOKUP request off the main thread with Android's Geocoder and publishes
 * the outcome on the event bus. doInBackground asks for at most one address and turns it into a
 * JSON lookup event. It returns an error event instead on bad coordinates or an I/O failure.
 * onPostExecute then posts the result under "event:geocoder/<id>/lookup" or ".../error".
 */
package se.lanteno.dynapp.component.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Scope;

public class ReverseGeocodeTask extends AsyncTask<Void, Void, Event> {
	private static final String LOG_TAG = ReverseGeocodeTask.class.getSimpleName();

	private final Geocoder geocoder;
	private final Context ctx;
	private final GeocodeRequest request;

	public ReverseGeocodeTask(Context appContext, GeocodeRequest request) {
		this.geocoder = new Geocoder(appContext);
		this.ctx = appContext;
		this.request = request;
	}

	private Event errorEvent(String message) {
		return new Event(Scope.APPLICATION, "event:geocoder/" + request.getRequestId() + "/error", message, true);
	}

	private Event eventFromAddress(Address address) {
		JSONObject event = new JSONObject();
		try {
			event.put("lat", request.getLatitude());
			event.put("lon", request.getLongitude());
			event.put("countrycode", address.getCountryCode());
			event.put("countryname", address.getCountryName());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				sb.append(address.getAddressLine(i));
				if (i + 1 <= address.getMaxAddressLineIndex()) {
					sb.append(", ");
				}
			}
			event.put("formattedaddress", sb.toString());
			return new Event(Scope.APPLICATION, "event:geocoder/" + request.getRequestId() + "/lookup", event.toString(), true);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Could not create event from address", e);
			return errorEvent("Invalid address");
		}
	}

	@Override
	protected Event doInBackground(Void... voids) {
		// Note that geocoder.getFromLocation() blocks, so we need background thread
		try {
			List<Address> addresses = geocoder.getFromLocation(request.getLatitude(), request.getLongitude(), 1);
			// No match yields null, which onPostExecute only logs, so the caller gets no event for
			// an empty result.
			if (addresses != null && !addresses.isEmpty()) {
				return eventFromAddress(addresses.get(0));
			}
			return null;
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Could not create address from invalid coordinates: " + request.getLatitude() + ", " + request.getLongitude(), e);
			return errorEvent("Invalid coordinates: " + request.getLatitude() + ", " + request.getLongitude());
		} catch (IOException e) {
			Log.e(LOG_TAG, "I/O problem occurred, network might be unavailable", e);
			// The error event carries an empty message here, unlike the invalid-coordinates case.
			return errorEvent("");
		}
	}

	@Override
	protected void onPostExecute(Event event) {
		// Runs on the main thread after doInBackground returns.
		if (event != null) {
			EventBus2.Companion.post(ctx, event);
		} else {
			Log.e(LOG_TAG, "Failed to produce event for request: " + request);
		}
	}
}

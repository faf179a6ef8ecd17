/*
 * Represents one location subscription parsed from an action URI: its command, the accuracy a fix
 * must beat, how many accepted fixes end it, and the event topics it posts under.
 * LocationComponent feeds it every fix through onLocation, which counts and publishes only
 * accurate ones. LocationComponent also polls limitReached to retire the subscription. Status,
 * error and fix events all share the "event:location/<id>" prefix.
 */
package se.lanteno.dynapp.component.location;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.DateFormats;
import se.lanteno.dynapp.component.ComponentStateException;
import se.lanteno.dynapp.component.UriComponent;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Scope;

public class LocationUpdateRequest extends UriComponent {
	private static final String LOG_TAG = "c";

	private static String toJson(Location location) {
		JSONObject event = new JSONObject();
		try {
			// Position fields are stored as strings, while the speed values below stay numeric.
			event.put("lat", ""+location.getLatitude());
			event.put("lon", ""+location.getLongitude());
			event.put("accuracy", ""+location.getAccuracy());
			event.put("bearing", ""+location.getBearing());
			event.put("altitude", ""+location.getAltitude());
			// Speed is reported in three units, so 10 m/s gives 36.0 km/h and about 22.37 mph.
			JSONObject speed = new JSONObject();
			speed.put("meterpersecond", location.getSpeed());
			speed.put("kilometerperhour", (double) location.getSpeed() * 3.6d); // Speed m/s * 3600 s/h * 1 km / 1000 m = 3.6 km/h
			speed.put("milesperhour", (double) location.getSpeed() * 2.23694d); // Speed m/s * 3600 s/h * 1 mile / 1609.344 m = 2.23694 mph
			event.put("speed", speed);
			event.put("time", DateFormats.getFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(location.getTime())));
			return event.toString();
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Could not create event");
		}
		// On a JSON failure the partly filled object is still returned, so the event may lack its
		// later fields.
		return event.toString();
	}


	public static LocationUpdateRequest parse(String string) throws ComponentStateException {
		if (TextUtils.isEmpty(string)) {
			throw new ComponentStateException("Request is empty");
		}
		return new LocationUpdateRequest(Uri.parse(string));
	}

	private final LocationCommandType command;
	private final int accuracyMeters;
	private final int limit;
	private final String eventPrefix;
	private int count = 0;

	public LocationUpdateRequest(Uri uri) {
		super(uri);
		this.command = LocationCommandType.parse(uri.getLastPathSegment());
		// By default a fix must be better than 100 m, and limit 0 means the request never
		// completes on its own.
		accuracyMeters = getInt("accuracy", 100);
		this.limit = this.getInt("limit", 0);
		this.eventPrefix = "event:location/" + this.getRequestId();
	}

	private boolean isAccurateEnough(Location location) {
		// The test is strictly less than: with the default 100, a fix reporting exactly 100.0 m is
		// ignored and not counted.
		return location.getAccuracy() < this.accuracyMeters;
	}

	public void sendError(Context context, String s) {
		EventBus2.Companion.post(context, new Event(Scope.APPLICATION, eventPrefix + "/error", s, true));
	}

	public LocationCommandType getCommand() {
		return command;
	}

	public boolean limitReached() {
		// Limit 3 is reached after the third accepted fix; limit 0 is never reached.
		return this.limit != 0 && this.count >= this.limit;
	}

	public void copyCountFrom(LocationUpdateRequest currentRequest) {
		this.count = currentRequest.count;
	}

	public void onLocation(Context context, Location location) {
		if (!this.isAccurateEnough(location)) {
			return;
		}
		this.count++;
		EventBus2.Companion.post(context, new Event(Scope.APPLICATION, eventPrefix + "/last", toJson(location), true));

	}

	public void sendActive(Context context) {
		EventBus2.Companion.post(context, new Event(Scope.APPLICATION, eventPrefix + "/status", "active", true));
	}

	public void sendFinished(Context context) {
		EventBus2.Companion.post(context, new Event(Scope.APPLICATION, eventPrefix + "/status", "finished", true));
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}

/*
 * Parses a geocoder action URI into a command and coordinates, and runs it. The last path segment
 * picks the command. Only LOOKUP reads and requires the lat and lon values, and execute starts a
 * ReverseGeocodeTask for it.
 */
package se.lanteno.dynapp.component.geocoder;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import se.lanteno.dynapp.component.ComponentStateException;
import se.lanteno.dynapp.component.UriComponent;

public class GeocodeRequest extends UriComponent {
	private static final String LOG_TAG = "d";

	public static GeocodeRequest parse(String string) throws ComponentStateException {
		if (TextUtils.isEmpty(string)) {
			throw new ComponentStateException("Request is empty");
		}
		return new GeocodeRequest(Uri.parse(string));
	}

	private final Double longitude;
	private final Double latitude;
	private final CommandType command;

	protected GeocodeRequest(Uri uri) throws ComponentStateException {
		super(uri);
		this.command = CommandType.parse(uri.getLastPathSegment());

		// A LOOKUP missing either coordinate throws, so a LOOKUP request always holds both; an
		// unknown command is only logged and keeps null coordinates.
		switch (this.command) {
			case LOOKUP:
				this.latitude = this.getOptionalDouble("lat");
				this.longitude = this.getOptionalDouble("lon");
				if (latitude == null || longitude == null) {
					throw new ComponentStateException("Invalid request " + latitude + "," + longitude);
				}
				break;
			case UNKNOWN:
			default:
				Log.w(LOG_TAG, "Unknown command " + uri);
				this.longitude = null;
				this.latitude = null;
				break;
		}
	}

	public Double getLatitude() {
		return this.latitude;
	}

	public Double getLongitude() {
		return this.longitude;
	}

	public void execute(Context appContext) {
		switch (this.command) {
			case LOOKUP:
				ReverseGeocodeTask task = new ReverseGeocodeTask(appContext, this);
				task.execute();
				break;
			case UNKNOWN:
			default:
				// Unknown commands produce no event at all.
				Log.w(LOG_TAG, "Unhandled request: " + this);
				break;
		}
	}
}

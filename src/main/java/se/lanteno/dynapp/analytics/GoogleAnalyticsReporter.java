package se.lanteno.dynapp.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

import se.lanteno.dynapp.statistics.StatsSink;

/**
 * Record actions and arbitrary JSON objects. Actions are passed
 * directly to Google Analytics, and the top-level attributes of
 * JSON objects are passed as string parameters.
 */
public final class GoogleAnalyticsReporter implements StatsSink {
	private final Context context;
	/**
	 * Collection is switched on by the first record call on this instance and is not requested
	 * again afterwards.
	 */
	private boolean analyticsEnabled = false;

	public GoogleAnalyticsReporter(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Records a regular user action, which will be forwarded to
	 * Google Analytics as is.
	 * @param action the type of action
	 * @param parameter the parameter of the action
	 * @param title the user-visible description of the action
	 * @param time the time when the action occurred
	 */
	@Override
	public void recordAction(String action, final String parameter, String title, Date time) {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
		if (!analyticsEnabled) {
			analyticsEnabled = true;
			analytics.setAnalyticsCollectionEnabled(true);
		}
		Bundle bundle = new Bundle();
		bundle.putString("action",action);
		bundle.putString("parameter", parameter);
		bundle.putString("title", title);
	    // All actions share the single event name "action" and differ only in their three
	    // parameters. The time is not passed on.
	    analytics.logEvent("action", bundle);
	}

	/**
	 * Records custom JSON. Each top-level attribute is passed
	 * as a string parameter.
	 *
	 * @param action     is the string representation of the event name
	 * @param attributes a key-value set of attributes to associate with the event
	 * @param time       the time of the event, not used
	 */
	@Override
	public void recordJson(String action, JSONObject attributes, Date time) {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
		if (!analyticsEnabled) {
			analyticsEnabled = true;
			analytics.setAnalyticsCollectionEnabled(true);
		}

		Bundle bundle = new Bundle();
		// Values go through optString, so numbers and nested objects are sent as their text form.
		for (Iterator<String> iterator = attributes.keys(); iterator.hasNext();) {
			String key = iterator.next();
			bundle.putString(key, attributes.optString(key));
		}
		analytics.logEvent(action, bundle);
	}

	@Override
	public void recordTimed(String type, String title, Date time) {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
		if (!analyticsEnabled) {
			analyticsEnabled = true;
			analytics.setAnalyticsCollectionEnabled(true);
		}
		Bundle bundle = new Bundle();
		// Sent as a standard screen_view event, with type and title as the screen class and name.
		bundle.putString("screen_class", type);
		bundle.putString("screen_name", title);
		analytics.logEvent("screen_view", bundle);
	}
}

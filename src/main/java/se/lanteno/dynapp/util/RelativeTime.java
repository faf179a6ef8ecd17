package se.lanteno.dynapp.util;

import android.text.format.DateUtils;

public class RelativeTime {

	/**
	 * The time relative to now in the device language, in minutes or coarser, e.g. "5 minutes ago"
	 * or "in 2 hours".
	 */
	public static String formatTimeAgo(long timeMillis) {
		return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(),
			DateUtils.MINUTE_IN_MILLIS).toString();
	}
}

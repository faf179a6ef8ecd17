/*
 * Parses an alarm action parameter as a URI and reads its timing options once, at construction.
 */
package se.lanteno.dynapp.component.alarm;

import android.net.Uri;
import android.text.TextUtils;

import se.lanteno.dynapp.component.ComponentStateException;
import se.lanteno.dynapp.component.UriComponent;

public class AlarmRequest extends UriComponent {
	/**
	 * Null or empty input throws ComponentStateException; anything else is handed to Uri.parse.
	 */
	public static AlarmRequest parse(String string) throws ComponentStateException {
		if (TextUtils.isEmpty(string)) {
			throw new ComponentStateException("Request is empty");
		}
		return new AlarmRequest(Uri.parse(string));
	}

	/**
	 * These milliseconds are passed straight to Handler.postDelayed by AlarmComponent.
	 */
	private final long delayMillis;
	private final boolean reoccurring;
	private final boolean immediate;

	protected AlarmRequest(Uri uri) {
		super(uri);
		// Defaults are a 1000 ms delay, a one-shot alarm and no immediate done event.
		this.delayMillis = this.getLong("delay", 1000);
		this.reoccurring = this.getBoolean("reoccurring", false);
		this.immediate = this.getBoolean("immediate", false);
	}

	public long getDelay() {
		return this.delayMillis;
	}

	public boolean isImmediate() {
		return immediate;
	}

	public boolean isReoccurring() {
		return this.reoccurring;
	}

	@Override
	public String toString() {
		return "Request{" + "delay=" + this.delayMillis + ", requestId=" + this.getRequestId() + ", reoccurring="
			+ this.reoccurring + '}';
	}
}

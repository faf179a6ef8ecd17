/*
 * Renders how long ago a date was. The date format and value are resolved against content, and the
 * value is parsed with a cached default-locale format. Its millisecond time is then passed to
 * RelativeTime.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.util.RelativeTime;
import timber.log.Timber;

public class TimeSinceSource implements SourceResolver {

	@Override
	public Set<String> resolveKeys(BindingResolver caller, JSONObject source, ContentNode content, String path) {
		try {
			// The raw value and dateformat strings are reported; if either is missing the set is
			// empty.
			return CollectionUtils.setOf(new String[]{source.getString("value"), source.getString("dateformat")});
		} catch (JSONException e) {
			return Collections.emptySet();
		}
	}

	@Override
	public Object resolve(Context ctx, BindingResolver caller, JSONObject source, ContentNode content, String path) {
		try {
			String format = source.getString("dateformat");
			// The format itself may be a binding, so it is resolved before use.
			format = BindingResolver.resolveTextFromString(ctx, format, content);
			DateFormat dateFormat = DateFormats.getFormat(format);
			String dateString = source.getString("value");
			dateString = BindingResolver.resolveTextFromString(ctx, dateString, content);
			// A null resolved value makes parse throw NullPointerException, which is caught below.
			Date date = dateFormat.parse(dateString);
			return RelativeTime.formatTimeAgo(date.getTime());
		} catch (JSONException e) {
			Timber.e(e, "Could not resolve configuration: " + source);
		} catch (ParseException e) {
			Timber.e(e, "Failed to parse date from value: " + source.optString("value"));
		} catch (NullPointerException e) {
			Timber.e(e, "Can't parse null value: " + source.optString("value"));
		} catch (IllegalArgumentException e) {
			Timber.e(e, "Can't create dateformatter");
		}
		// Every failure caught above is logged and ends here with null: a missing entry,
		// unparsable text, a null value, or a null or invalid format pattern.
		return null;
	}

	@Override
	public String type() {
		return "timesince";
	}
}

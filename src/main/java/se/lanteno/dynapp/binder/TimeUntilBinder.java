/*
 * Renders a date as time relative to now, using Android's DateUtils with minute resolution. Both
 * the format and the date expression are read with getString, so a missing key fails with
 * JSONException and yields null; resolveKeys likewise returns no keys unless both are present.
 * Otherwise each expression is resolved as a binding, the date is parsed with the resolved format,
 * and the span is measured from the current clock.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;
import timber.log.Timber;

/**
 * Turns a coming date into relative text ("in 3 days"), the counterpart of TimeSinceSource. Both
 * "dateformat" and "value" may themselves be bindings.
 */
public class TimeUntilBinder implements SourceResolver {

    @Override
    public String type() {
        return "timeuntil";
    }

    @Override
    public Set<String> resolveKeys(BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        try {
            // The raw expressions themselves are reported as keys, not keys collected from inside
            // them.
            return CollectionUtils.setOf(new String[]{source.getString("value"), source.getString("dateformat")});
        } catch (JSONException e) {
            return Collections.emptySet();
        }
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        try {
            String format = BindingResolver.resolveTextFromString(context, source.getString("dateformat"), node);
            String dateString = BindingResolver.resolveTextFromString(context, source.getString("value"), node);
            Date date = DateFormats.getFormat(format).parse(dateString);
            // Past dates give past-tense text rather than an error, and spans are rounded to
            // minute resolution.
            return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (JSONException e) {
            Timber.e(e, "Could not resolve configuration: " + source);
        } catch (ParseException | NullPointerException | IllegalArgumentException e) {
            // Format and parse failures are logged with the raw value expression, not the resolved
            // text, and fall through to null.
            Timber.e(e, "Could not parse date from value: " + source.optString("value"));
        }
        return null;
    }
}

/*
 * Converts a resolved Unix timestamp into milliseconds and can format it as a date. The value text
 * is parsed as a double, truncated to a long, and scaled from seconds unless the unit says
 * milliseconds. The "dateformat" expression is itself resolved before use. resolveKeys collects
 * keys only from the value expression.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.Date;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import timber.log.Timber;

/**
 * Formats a Unix time from the "value" binding with "dateformat". The time is in seconds unless
 * "unit" is "milliseconds". Without a "dateformat" the time is returned in milliseconds.
 */
public class UnixTimeBinder implements SourceResolver {

    @Override
    public String type() {
        return "unixtime";
    }

    @Override
    public Set<String> resolveKeys(BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        return resolver.collectKeysFromString(source.optString(name), node, "value");
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        String value = BindingResolver.resolveTextFromString(context, source.optString(name, null), node);
        if (value == null) {
            return null;
        }
        try {
            // Fractions are truncated before scaling: "12.9" seconds becomes 12 and then 12000.
            long time = (long) Double.parseDouble(value);
            // Any unit other than exactly "milliseconds", including none, is treated as seconds.
            if (!"milliseconds".equals(source.optString("unit"))) {
                time *= 1000;
            }
            String format = source.optString("dateformat", null);
            if (format == null) {
                return String.valueOf(time);
            }
            return DateFormats.getFormat(BindingResolver.resolveTextFromString(context, format, node)).format(new Date(time));
        } catch (IllegalArgumentException e) {
            Timber.e(e, "Could not format unix time: %s", value);
            return null;
        }
    }
}

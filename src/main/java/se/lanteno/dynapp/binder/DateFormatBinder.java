package se.lanteno.dynapp.binder;

import android.content.Context;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import timber.log.Timber;

/**
 * Reformats the date in the "value" binding: parsed with "informat" (in English, as data feeds
 * write dates) and written with "outformat" in the device's language. A date that does not parse
 * gives null.
 */
public class DateFormatBinder implements SourceResolver {

    @Override
    public String type() {
        return "dateformat";
    }

    @Override
    public Set<String> resolveKeys(BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        return resolver.collectKeysFromString(source.optString(name), node, "value");
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        String value = BindingResolver.resolveTextFromString(context, source.optString(name, null), node);
        String inFormat = BindingResolver.resolveTextFromString(context, source.optString("informat", null), node);
        String outFormat = BindingResolver.resolveTextFromString(context, source.optString("outformat", null), node);
        if (value == null || inFormat == null || outFormat == null) {
            return null;
        }
        try {
            Date date = DateFormats.getFormat(inFormat, Locale.ENGLISH).parse(value);
            return DateFormats.getFormat(outFormat).format(date);
        } catch (ParseException | IllegalArgumentException e) {
            Timber.e(e, "Could not reformat date: %s", value);
            return null;
        }
    }
}

/*
 * Builds text from a format string and a list of argument expressions. The format under the given
 * name is used as literal text and is never resolved, while each entry of "arguments" is resolved
 * to text. resolveKeys therefore collects keys from the arguments only.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import timber.log.Timber;

/**
 * Fills the format string in "value" (java.util.Formatter syntax, e.g. "%s of %s") with the
 * resolved "arguments", each a binding expression. A format that does not match its arguments
 * gives null.
 */
public class FormatBinder implements SourceResolver {

    @Override
    public String type() {
        return "format";
    }

    @Override
    public Set<String> resolveKeys(BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        Set<String> keys = new HashSet<>();
        JSONArray arguments = source.optJSONArray("arguments");
        for (int i = 0; arguments != null && i < arguments.length(); i++) {
            keys.addAll(resolver.collectKeysFromString(arguments.optString(i), node, "value"));
        }
        return keys;
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        String format = source.optString(name, null);
        if (format == null) {
            return null;
        }
        JSONArray arguments = source.optJSONArray("arguments");
        // Without an "arguments" array the format gets no arguments, so "%s" fails but plain text
        // or "%%" still works.
        Object[] values = new Object[arguments == null ? 0 : arguments.length()];
        for (int i = 0; i < values.length; i++) {
            // Arguments are passed as strings or null, so a numeric conversion such as "%d" throws
            // and gives null, and "%s" prints a null argument as "null".
            values[i] = BindingResolver.resolveTextFromString(context, arguments.optString(i), node);
        }
        try {
            // Arguments beyond those the format uses are ignored; too few throws
            // MissingFormatArgumentException, which is caught below.
            return String.format(Locale.getDefault(), format, values);
        } catch (IllegalFormatException e) {
            Timber.e(e, "Could not format %s", source);
            return null;
        }
    }
}

/*
 * Serializes the value found at a key path back into JSON text. A direct key-path value on the
 * node is converted according to its kind. If the path yields nothing, it is treated as a lookup
 * source and resolved as text instead; this is also the form resolveKeys scans for dependencies.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import timber.log.Timber;

/**
 * Gives the value at the key path "value" as JSON text: a content node as an object, a content
 * array as an array, and any other value as its text.
 */
public class JsonSource implements SourceResolver {

    @Override
    public String type() {
        return "json";
    }

    @Override
    public Set<String> resolveKeys(BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        return resolver.collectKeys(BindingResolver.lookupSource(source.optString(name)), node, "value");
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        String key = source.optString(name, null);
        if (key == null) {
            return null;
        }
        Object value = ValueResolver.resolveKeyPath(node, key);
        if (value == null) {
            // Fallback for paths that are not direct node values; the text is returned unchanged,
            // not re-encoded as JSON.
            return BindingResolver.resolveTextKey(context, BindingResolver.lookupSource(key), node, "value");
        }
        try {
            if (value instanceof ContentNode) {
                return ((ContentNode) value).toJson().toString();
            } else if (value instanceof ContentArray) {
                return ((ContentArray) value).toJsonArray().toString();
            }
        } catch (JSONException e) {
            Timber.e(e, "Could not convert %s to json", key);
            return null;
        }
        // Numbers, booleans and strings come out as plain toString text, so a string is not
        // quoted: abc stays abc, not "abc".
        return value.toString();
    }
}

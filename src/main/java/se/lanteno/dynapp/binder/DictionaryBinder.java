/*
 * Builds a JSON object by resolving each entry of a definition object as its own binding
 * expression. The definitions come from the source entry under the given name, either as a nested
 * object or as text parsed into one. The same lookup feeds both resolveKeys, which merges the keys
 * of every entry, and resolve, which builds the result. Missing or unparsable definitions give an
 * empty key set and a null result.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import timber.log.Timber;

/**
 * Resolves every entry of the object in "value" (or text holding one), each a binding
 * expression, into a JSONObject with the same keys. Entries that resolve to null are left out.
 */
public class DictionaryBinder implements SourceResolver {

    @Override
    public String type() {
        return "dictionary";
    }

    /**
     * A nested object is preferred; otherwise the entry's text is parsed. An absent entry gives
     * empty text, which fails to parse, so the result is null.
     */
    private static JSONObject definitions(JSONObject source, String name) {
        JSONObject definitions = source.optJSONObject(name);
        if (definitions == null) {
            try {
                definitions = new JSONObject(source.optString(name));
            } catch (JSONException e) {
                return null;
            }
        }
        return definitions;
    }

    @Override
    public Set<String> resolveKeys(BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        Set<String> keys = new HashSet<>();
        JSONObject definitions = definitions(source, name);
        if (definitions != null) {
            for (Iterator<String> it = definitions.keys(); it.hasNext(); ) {
                keys.addAll(resolver.collectKeysFromString(definitions.optString(it.next()), node, "value"));
            }
        }
        return keys;
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        JSONObject definitions = definitions(source, name);
        if (definitions == null) {
            Timber.w("No dictionary in %s", source);
            return null;
        }
        JSONObject result = new JSONObject();
        for (Iterator<String> it = definitions.keys(); it.hasNext(); ) {
            String key = it.next();
            // Each entry is read as text, so a nested object or a number in the definitions is
            // resolved from its text form.
            Object value = BindingResolver.resolveValueFromString(context, definitions.optString(key), node);
            try {
                // putOpt throws for non-finite numbers such as NaN; only that entry is logged and
                // dropped, and the remaining entries are still added.
                result.putOpt(key, value);
            } catch (JSONException e) {
                Timber.w("Could not add %s to dictionary", key);
            }
        }
        // An empty definition object gives an empty JSONObject, not null.
        return result;
    }
}

/*
 * Picks one entry of a cases object by a key resolved from the source's entry at the given path. A
 * key with no match falls back to the default case, and the chosen entry is resolved as a value.
 * The key entry may be a key path or an embedded JSON binding source.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public class SwitchSource implements SourceResolver {

    private static final String TAG = "e0";

    @Override
    public Set<String> resolveKeys(BindingResolver caller, JSONObject source, ContentNode content, String path) {
        String key = source.optString(path);
        Set<String> keys = new HashSet<>();
        // The raw key text is always reported; when it parses as JSON, the keys of that nested
        // source are added as well.
        keys.add(key);
        try {
            JSONObject jo = new JSONObject(key);
            keys.addAll(caller.collectKeys(jo, content, path));
        } catch (JSONException e) {
            // Not JSON - Expected - Ignore
        }
        return keys;
    }

    @Override
    public Object resolve(Context ctx, BindingResolver caller, JSONObject source, ContentNode content, String path) {
        String keyPath = source.optString(path);
        if (keyPath == null) {
            return null;
        }
        String key = null;
        // Text starting with a brace is tried as a nested binding source; if it is not valid JSON
        // it falls back to a key path lookup.
        if (keyPath.startsWith("{")) {
            try {
                JSONObject jo = new JSONObject(keyPath);
                key = caller.resolveToString(ctx, jo, content, path);
            } catch (JSONException e) {
                key = ValueResolver.resolveString(ctx, content, keyPath);
            }
        } else {
            key = ValueResolver.resolveString(ctx, content, keyPath);
        }

        try {
            // An unresolved key selects the default case, and so does a key with no case; key gold
            // with cases gold and default uses the gold entry.
            key = key == null ? "default" : key;
            JSONObject cases = source.getJSONObject("cases");
            String c = cases.optString(key, null);
            // When neither the key nor default exists, optString gives an empty string, which is
            // then resolved.
            c = c == null ? cases.optString("default") : c;
            Object value = BindingResolver.resolveValueFromString(ctx, c, content);
            return value;
        } catch (JSONException e) {
            // A missing cases object is logged and the result is null.
            Log.e(TAG, "Could not resolve case ", e);
        }
        return null;
    }

    @Override
    public String type() {
        return "switch";
    }

}

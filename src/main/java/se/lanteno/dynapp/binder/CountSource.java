/*
 * Counts the items of a list found at the key path under the given name. The path is first looked
 * up as a value on the node, and only when that gives null is it resolved as text, so a stored
 * JSON array string can also be counted. resolveKeys reports the raw path itself as the only
 * dependency key.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CollectionUtils;

/**
 * Gives the number of items in the list at the key path "value": a content array, a JSON array,
 * or text holding a JSON array. Anything else counts as 0.
 */
public class CountSource implements SourceResolver {

    @Override
    public String type() {
        return "count";
    }

    @Override
    public Set<String> resolveKeys(BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        String key = source.optString(name, null);
        return key == null ? Collections.<String>emptySet() : CollectionUtils.setOf(new String[]{key});
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        String key = source.optString(name, null);
        if (key == null) {
            // Every branch returns an Integer, so a missing path counts as 0 rather than null.
            return 0;
        }
        Object value = ValueResolver.resolveKeyPath(node, key);
        if (value == null) {
            // Fallback for a path that is not a direct value on the node; the resolved text is
            // parsed as an array below.
            value = ValueResolver.resolveString(context, node, key);
        }
        if (value instanceof ContentArray) {
            return ((ContentArray) value).size();
        } else if (value instanceof JSONArray) {
            return ((JSONArray) value).length();
        } else if (value instanceof String) {
            try {
                // Text such as "[1,2,3]" gives 3, while text that is not a JSON array, such as
                // "abc" or "{}", gives 0.
                return new JSONArray((String) value).length();
            } catch (JSONException e) {
                return 0;
            }
        }
        return 0;
    }
}

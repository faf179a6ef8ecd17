/*
 * Picks one of two bindings by the truth of a resolved value. The expression under the given name
 * is resolved and tested, then the "then" or "else" expression is resolved as the result.
 * resolveKeys reports keys from the tested value and from both branches, so a change to either
 * branch is seen whichever one is currently chosen.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

/**
 * Resolves "value" and gives the binding in "then" when it holds (not empty, "false" or "0"),
 * else the binding in "else". A missing branch gives null.
 */
public class ConditionSource implements SourceResolver {

    @Override
    public String type() {
        return "condition";
    }

    @Override
    public Set<String> resolveKeys(BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        Set<String> keys = new HashSet<>();
        // The tested expression and both branches are scanned together, and keys shared between
        // them collapse in the set.
        for (String key : new String[]{name, "then", "else"}) {
            if (source.has(key)) {
                keys.addAll(resolver.collectKeysFromString(source.optString(key), node, "value"));
            }
        }
        return keys;
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        String value = BindingResolver.resolveTextFromString(context, source.optString(name, null), node);
        // Only null, empty text, "false" in any case and exactly "0" count as false; "0.0", "
        // false" or "no" all hold.
        boolean holds = !TextUtils.isEmpty(value) && !"false".equalsIgnoreCase(value) && !"0".equals(value);
        String branch = source.optString(holds ? "then" : "else", null);
        // An absent branch resolves to null; it never falls back to the other branch.
        return branch == null ? null : BindingResolver.resolveValueFromString(context, branch, node);
    }
}

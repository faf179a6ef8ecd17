/*
 * Resolves the "lookup" type by turning a key from the source into data. It tries the content
 * node's key path first, then event values, then the Environment.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.event.EventException;
import se.lanteno.dynapp.event.EventUtil;
import se.lanteno.dynapp.util.CollectionUtils;

public class LookupSource implements SourceResolver {
    private static final String TAG = "t";

    @Override
    public String type() {
        return "lookup";
    }

    @Override
    public Set<String> resolveKeys(BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        // Reports the raw key, even when the key is itself a binding expression.
        return CollectionUtils.setOf(new String[]{source.optString(name)});
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        String sourceKey = source.optString(name);
        // The key can itself be dynamic: "$field" is resolved first, and the resulting text is
        // used as the key to look up.
        if (BindingResolver.isBindingExpression(sourceKey)) {
            sourceKey = BindingResolver.resolveTextFromString(context, sourceKey, node);
        }
        // The node is searched first, so node data hides event and environment values with the
        // same key.
        Object sourceValue = ValueResolver.resolveKeyPath(node, sourceKey);
        if (sourceValue == null) {
            try {
                // An event value is returned as soon as one is found; when none is found, the
                // Environment is consulted.
                sourceValue = EventUtil.resolve(context, sourceKey);
                if (sourceValue != null) {
                    return sourceValue;
                }
            } catch (EventException e) {
                // A missing event bus is logged, and the lookup continues with the Environment.
                Log.e(TAG, "Event bus not available when trying to resolve event value for sourceKey: " + sourceKey, e);
            }
        }
        // Null from all three stages yields null, which lets BindingResolver use the source's
        // "fallback".
        return sourceValue == null ? Environment.getInstance().get(sourceKey) : sourceValue;
    }
}

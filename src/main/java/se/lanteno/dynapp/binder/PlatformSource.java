package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

/**
 * Gives the binding in the source's "android" entry, the one meant for this platform, or the
 * platform name "android" when there is none.
 */
public class PlatformSource implements SourceResolver {

    private static final String PLATFORM = "android";

    @Override
    public String type() {
        return "platform";
    }

    @Override
    public Set<String> resolveKeys(BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        return source.has(PLATFORM) ? resolver.collectKeysFromString(source.optString(PLATFORM), node, "value")
                : Collections.<String>emptySet();
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        if (source.has(PLATFORM)) {
            return BindingResolver.resolveValueFromString(context, source.optString(PLATFORM), node);
        }
        return PLATFORM;
    }
}

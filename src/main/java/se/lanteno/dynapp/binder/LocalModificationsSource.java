/*
 * Resolves the "localmodifications" type. The store's content for the id in "value" is turned into
 * JSON text, and that same id is reported as the single key the source depends on.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.modifications.ModificationStore;
import se.lanteno.dynapp.util.CollectionUtils;

public class LocalModificationsSource implements SourceResolver {
    private static final String TAG = "s";

    @Override
    public String type() {
        return "localmodifications";
    }

    @Override
    public Set<String> resolveKeys(BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        // optString gives an empty string when "value" is missing, and then no key is reported.
        String value = source.optString("value");
        if (!TextUtils.isEmpty(value)) {
            return CollectionUtils.setOf(new String[]{value});
        }
        return Collections.emptySet();
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        try {
            // Returns the content as a JSON string, not as an object. A missing "value" is passed
            // to the store as an empty string.
            return ModificationStore.getInstance().getContent(source.optString("value")).toJson().toString();
        } catch (JSONException e) {
            Log.e(TAG, "Could not convert modifications to json", e);
            return null;
        }
    }
}

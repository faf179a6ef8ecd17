/*
 * Resolves the "literal" type by returning the JSON value stored in the source under the requested
 * key.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public class LiteralSource implements SourceResolver {

    @Override
    public Set<String> resolveKeys(BindingResolver resolver, @NonNull JSONObject source, @Nullable ContentNode node, @Nullable String name) {
        // A literal does not read data, so it depends on no keys.
        return Collections.emptySet();
    }

    @Nullable
    @Override
    public Object resolve(Context context, BindingResolver resolver, @Nullable JSONObject source, @Nullable ContentNode node, @Nullable String name) {
        // Returns the raw value, which need not be a string: {"type":"literal","value":5} with
        // name "value" gives 5. Missing keys give null.
        return source != null && name != null ? source.opt(name) : null;
    }

    @Override
    public String type() {
        return "literal";
    }
}

/*
 * Contract for a pluggable source type: type() gives its name, resolve computes a value from a
 * source object and content model, and resolveKeys reports the keys the source depends on.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public interface SourceResolver {

    String type();

    Object resolve(Context context, BindingResolver bindingResolver, JSONObject source, ContentNode model, String bufferKey);

    Set<String> resolveKeys(BindingResolver bindingResolver, JSONObject source, ContentNode model, String defaultFormat);
}

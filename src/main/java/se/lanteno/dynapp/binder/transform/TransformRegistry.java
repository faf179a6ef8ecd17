/*
 * Holds a process-wide table of named value transforms and runs a list of them over a value. The
 * single instance is created lazily with five built-in text operations, and register can add or
 * replace entries by name. applyAll walks the operations array and takes each type from an
 * object's "type" field or from a plain string entry. It looks the type up and feeds each result
 * into the next step. A null value stops the chain and is returned as null.
 */
package se.lanteno.dynapp.binder.transform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Applies a source's "operations" to its resolved value, in order. Each operation is a name
 * ("uppercase") or an object with a "type" and its settings ({"type":"replace","pattern":"-",
 * "replacement":" "}). The value is handled as text; an unknown operation leaves it as it is.
 */
public class TransformRegistry {

    /**
     * One value operation.
     */
    public interface Transform {
        Object apply(Object value, JSONObject operation);
    }

    /**
     * Created on the first getInstance call, which is synchronized.
     */
    private static TransformRegistry instance;

    /**
     * Keyed by operation type; registering the same name again replaces the earlier transform,
     * including a built-in one.
     */
    private final Map<String, Transform> transforms = new HashMap<>();

    private TransformRegistry() {
        register("uppercase", new Transform() {
            @Override
            public Object apply(Object value, JSONObject operation) {
                return value.toString().toUpperCase(Locale.getDefault());
            }
        });
        register("lowercase", new Transform() {
            @Override
            public Object apply(Object value, JSONObject operation) {
                return value.toString().toLowerCase(Locale.getDefault());
            }
        });
        register("trim", new Transform() {
            @Override
            public Object apply(Object value, JSONObject operation) {
                return value.toString().trim();
            }
        });
        register("replace", new Transform() {
            @Override
            public Object apply(Object value, JSONObject operation) {
                // The pattern is a regular expression, and the replacement may use $1-style group
                // references. Missing entries become empty strings, so an empty pattern with
                // replacement "x" turns "ab" into "xaxbx".
                return value.toString().replaceAll(operation.optString("pattern"), operation.optString("replacement"));
            }
        });
        register("substring", new Transform() {
            @Override
            public Object apply(Object value, JSONObject operation) {
                String text = value.toString();
                // Both bounds are clamped so substring cannot throw. For "hello" with start 3 and
                // end 10, start stays 3 and end becomes 5, giving "lo"; an end below start is
                // raised to start, giving empty text.
                int start = Math.min(Math.max(operation.optInt("start", 0), 0), text.length());
                int end = Math.min(Math.max(operation.optInt("end", text.length()), start), text.length());
                return text.substring(start, end);
            }
        });
    }

    public static synchronized TransformRegistry getInstance() {
        if (instance == null) {
            instance = new TransformRegistry();
        }
        return instance;
    }

    public void register(String type, Transform transform) {
        transforms.put(type, transform);
    }

    public Object applyAll(JSONArray operations, Object value) {
        // A null value skips all remaining operations.
        for (int i = 0; i < operations.length() && value != null; i++) {
            JSONObject operation = operations.optJSONObject(i);
            // A plain string entry such as "trim" names the operation directly.
            String type = operation != null ? operation.optString("type") : operations.optString(i);
            if (operation == null) {
                // String entries get an empty settings object, so transforms read their defaults;
                // substring, for example, then keeps the whole text.
                operation = new JSONObject();
            }
            Transform transform = transforms.get(type);
            if (transform == null) {
                Timber.w("Unknown value operation: %s", type);
                // An unknown type is skipped, not fatal, and later operations still run on the
                // current value.
                continue;
            }
            value = transform.apply(value, operation);
        }
        return value;
    }
}

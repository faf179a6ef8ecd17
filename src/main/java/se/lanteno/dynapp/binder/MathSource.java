/*
 * Evaluates arithmetic over resolved binding values. Each entry of "values" is resolved to text
 * and parsed as a double. The first becomes the running result, and each later one is folded in
 * with apply. The result is turned back into text, dropping the fraction when it is whole.
 * resolveKeys collects keys from the same "values" entries.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import timber.log.Timber;

/**
 * Combines the numbers of the "values" bindings, left to right, with "operator": one of
 * "+", "-", "*", "/", "min" or "max". A whole result is given without decimals ("3", not "3.0").
 * A value that is not a number gives null.
 */
public class MathSource implements SourceResolver {

    @Override
    public String type() {
        return "math";
    }

    @Override
    public Set<String> resolveKeys(BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        Set<String> keys = new HashSet<>();
        JSONArray values = source.optJSONArray("values");
        for (int i = 0; values != null && i < values.length(); i++) {
            keys.addAll(resolver.collectKeysFromString(values.optString(i), node, "value"));
        }
        return keys;
    }

    /**
     * Any operator not listed, including an unknown or misspelled one, falls back to addition.
     */
    private static double apply(String operator, double a, double b) {
        switch (operator) {
            case "-":
                return a - b;
            case "*":
                return a * b;
            case "/":
                // Division follows double rules: dividing by zero gives Infinity or NaN instead of
                // throwing.
                return a / b;
            case "min":
                return Math.min(a, b);
            case "max":
                return Math.max(a, b);
            default:
                return a + b;
        }
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject source, ContentNode node, String name) {
        JSONArray values = source.optJSONArray("values");
        // An empty or missing list gives null rather than 0.
        if (values == null || values.length() == 0) {
            return null;
        }
        String operator = source.optString("operator", "+");
        double result = 0;
        for (int i = 0; i < values.length(); i++) {
            String value = BindingResolver.resolveTextFromString(context, values.optString(i), node);
            double number;
            try {
                number = Double.parseDouble(value);
            } catch (NumberFormatException | NullPointerException e) {
                Timber.w("Not a number: %s in %s", value, source);
                return null;
            }
            // With values "10", "4", "2", the operator "-" gives (10-4)-2 = 4, and "/" gives
            // (10/4)/2 = 1.25.
            result = i == 0 ? number : apply(operator, result, number);
        }
        // Whole results within long range print without decimals, so 4.0 gives "4" and 1.25 stays
        // "1.25". Infinity and NaN fail these checks and print as "Infinity" or "NaN".
        if (result == Math.rint(result) && !Double.isInfinite(result) && Math.abs(result) < Long.MAX_VALUE) {
            return String.valueOf((long) result);
        }
        return String.valueOf(result);
    }
}

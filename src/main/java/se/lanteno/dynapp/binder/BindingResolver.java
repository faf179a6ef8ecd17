/*
 * Turns JSON binding sources into values, dispatching on each source's "type" to a registered
 * SourceResolver. The static helpers turn shorthand strings into sources with toSource, substitute
 * "%{" placeholders in the "value" key through LocalizationManager, and then call the singleton's
 * resolveObject. resolveObject times the resolver, applies any "operations" transforms to a
 * non-null result, and otherwise falls back to the source's "fallback" string. collectKeys asks
 * the same resolvers which data keys a source depends on.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.binder.javascript.JavascriptSource;
import se.lanteno.dynapp.binder.transform.TransformRegistry;
import se.lanteno.dynapp.content.ContentNode;
import timber.log.Timber;

public class BindingResolver {
    private static final String TAG = "m0";
    /**
     * Maps a type name to its resolver; filled once in the constructor.
     */
    private final Map<String, SourceResolver> sourceTypes = new HashMap<>();

    static {
        // Touches LocalizationManager so that its static state is initialized
        Pattern placeholderPattern = LocalizationManager.PLACEHOLDER_PATTERN;
    }

    /**
     * Each resolver registers under its own type(); if two share a type, the later one replaces
     * the earlier.
     */
    private BindingResolver() {
        registerSource(new LiteralSource());
        registerSource(new LookupSource());
        registerSource(new FormatBinder());
        registerSource(new ConditionSource());
        registerSource(new UnixTimeBinder());
        registerSource(new CountSource());
        registerSource(new DateFormatBinder());
        registerSource(new BasicAuthBinder());
        registerSource(new MathSource());
        registerSource(new DictionaryBinder());
        registerSource(new LocalModificationsSource());
        registerSource(new JsonSource());
        registerSource(new UnreadCountBinder());
        registerSource(new PlatformSource());
        registerSource(new JavascriptSource());
        registerSource(new TimeUntilBinder());
        registerSource(new CurrencySource());
        registerSource(new SelectSource());
        registerSource(new SwitchSource());
        registerSource(new TimeIntervalSource());
        registerSource(new TimeSinceSource());
    }

    /**
     * Text that parses as a JSON object is used as is. Otherwise a leading "$" makes a lookup:
     * "$user.name" becomes {"type":"lookup","value":"user.name"}. Any other text becomes a
     * literal, including "{" text that is not valid JSON. Returns null only for null input.
     */
    public static JSONObject toSource(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
        }
        try {
            JSONObject source = new JSONObject();
            if (value.startsWith("$")) {
                source.put("type", "lookup");
                source.put("value", value.substring(1));
            } else {
                source.put("type", "literal");
                source.put("value", value);
            }
            return source;
        } catch (JSONException e2) {
            return null;
        }
    }

    /**
     * On the unlikely JSONException this returns an empty object; resolveObject then finds no
     * "type" and returns null.
     */
    public static JSONObject lookupSource(String key) {
        JSONObject source = new JSONObject();
        try {
            source.put("type", "lookup");
            source.put("value", key);
            return source;
        } catch (JSONException e) {
            Log.e(TAG, "Could not create lookup binding", e);
            return new JSONObject();
        }
    }

    public static Object resolveValueFromString(Context context, String expression, ContentNode root) {
        return resolveValue(context, toSource(expression), root);
    }

    /**
     * A null source makes resolveRaw return null, and the instanceof test short-circuits before
     * source is touched.
     */
    public static Object resolveValue(Context context, JSONObject source, ContentNode parent) {
        Object resolved = resolveRaw(context, source, parent, "value");
        // "localizevalue" applies placeholders again to the resolved string, after the source's
        // own "value" was already localized by resolveRaw.
        return (!(resolved instanceof String) || !source.optBoolean("localizevalue", false)) ? resolved : LocalizationManager.getInstance().replacePlaceholders((String) resolved);
    }

    /**
     * The localized copy is what resolvers see; the caller's source object is never modified.
     */
    public static Object resolveRaw(Context context, JSONObject source, ContentNode parent, String name) {
        return source == null ? null : getInstance().resolveObject(context, localizeSourceValue(source), parent, name);
    }

    public static String resolveTextFromString(Context context, String expression, ContentNode root) {
        return resolveTextFromSource(context, toSource(expression), root);
    }

    /**
     * The fallback is resolved only when the first source gives null; an empty string counts as a
     * result.
     */
    public static String resolveTextWithFallback(Context context, JSONObject source, JSONObject fallback, ContentNode parent) {
        String resolved = resolveTextFromSource(context, source, parent);
        return resolved != null ? resolved : resolveTextFromSource(context, fallback, parent);
    }

    public static String resolveTextFromSource(Context context, JSONObject source, ContentNode parent) {
        return resolveTextKey(context, source, parent, "value");
    }

    /**
     * Resolves any key of the source to text via toString(); a null result stays null.
     */
    public static String resolveTextKey(Context context, JSONObject source, ContentNode parent, String key) {
        Object resolved = resolveRaw(context, source, parent, key);
        String resolvedString = resolved == null ? null : resolved.toString();
        // Empty strings skip localization, which also keeps a null resolvedString from being
        // localized.
        return (TextUtils.isEmpty(resolvedString) || !source.optBoolean("localizevalue", false)) ? resolvedString : LocalizationManager.getInstance().replacePlaceholders(resolvedString);
    }

    @Deprecated
    public static String localize(String str) {
        return LocalizationManager.getInstance().replacePlaceholders(str);
    }

    /**
     * Only the "value" key is localized, whatever key is later resolved. Example:
     * {"value":"%{title}"} yields a copy whose value is the replaced text. optString returns an
     * empty string for a missing key, so such sources come back unchanged.
     */
    private static JSONObject localizeSourceValue(JSONObject source) {
        String value = source.optString("value");
        if (value == null || !value.contains("%{")) {
            return source;
        }
        String localizedString = LocalizationManager.getInstance().replacePlaceholders(value);
        // Unchanged text means no placeholder matched, so the copy is skipped.
        if (value.equals(localizedString)) {
            return source;
        }
        try {
            // A copy is made through the JSON text so the shared source, which can be reused
            // across binds, keeps its placeholder.
            JSONObject result = new JSONObject(source.toString());
            result.put("value", localizedString);
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "Could not copy source");
            return source;
        }
    }

    /**
     * Only the first character is checked: '%', '{' or '$'. The rest of the string is not
     * validated.
     */
    public static boolean isBindingExpression(String str) {
        return str != null && str.length() != 0 && (str.charAt(0) == '%' || str.charAt(0) == '{' || str.charAt(0) == '$');
    }

    private static BindingResolver instance;

    /**
     * Double-checked creation under the class lock; the constructor registers every source type.
     */
    public static BindingResolver getInstance() {
        if (instance == null) {
            synchronized (BindingResolver.class) {
                if (instance == null) {
                    instance = new BindingResolver();
                }
            }
        }
        return instance;
    }

    public Set<String> collectKeysFromString(String expression, ContentNode contentNode, String name) {
        return collectKeys(toSource(expression), contentNode, name);
    }

    /**
     * Returns the data keys the source depends on. Gives an empty set for a null source, an
     * unknown type or a missing "type".
     */
    public Set<String> collectKeys(JSONObject source, ContentNode contentNode, String name) {
        String key;
        if (source == null) {
            Log.w(TAG, "Resolving without source!");
            return Collections.emptySet();
        }
        try {
            key = source.getString("type");
            SourceResolver temp = this.sourceTypes.get(key);
            if (temp == null) {
                Log.w(TAG, "Unknown type: " + key + ", in source: " + source);
                return Collections.emptySet();
            }
            return temp.resolveKeys(this, source, contentNode, name);
        }catch (JSONException ex){
            return Collections.emptySet();
        }
    }

    /**
     * Public, so further types can be added after construction and can override a built-in type.
     */
    public void registerSource(SourceResolver sourceResolver) {
        this.sourceTypes.put(sourceResolver.type(), sourceResolver);
    }

    public String resolveToString(Context context, JSONObject source, ContentNode contentNode, String name) {
        Object toS = resolveObject(context, source, contentNode, name);
        if (toS == null) {
            return null;
        }
        if (toS instanceof String) {
            return (String) toS;
        }
        return toS.toString();
    }

    /**
     * An unknown type returns null at once, without trying "fallback". A missing "type" throws,
     * and that case does reach the fallback.
     */
    public Object resolveObject(Context context, JSONObject source, ContentNode contentNode, String name) {
        if (source == null) {
            Log.w(TAG, "Resolving without source!");
            return null;
        }
        String key;
        try {
            key = source.getString("type");
            SourceResolver temp = this.sourceTypes.get(key);
            if (temp == null) {
                Log.w(TAG, "Unknown type: " + key + ", in source: " + source);
                return null;
            }
            // Measures only the resolver call, so the time spent on transforms is not included.
            long start = System.currentTimeMillis();
            Object resolved = temp.resolve(context, this, source, contentNode, name);
            long taken = System.currentTimeMillis() - start;
            if (resolved != null) {
                // Only slow calls on the main thread are reported, and only when they produce a
                // value.
                if (taken > 2 && Looper.myLooper() == Looper.getMainLooper()) {
                    Timber.w("Resolving " + key + " binding took: " + taken + " ms");
                }
                // If the operations array cannot be read or applied, the untransformed value is returned.
                if (source.has("operations")) {
                    try {
                        JSONArray array = source.getJSONArray("operations");
                        resolved = TransformRegistry.getInstance().applyAll(array, resolved);
                    } catch (JSONException | IllegalArgumentException e) {
                        Log.e(TAG, "Could not perform value operations for source " + source);
                    }
                }
                return resolved;
            }
        } catch (JSONException e) {
            // A source with "config" but no "type" is expected from some binders, so it is not
            // logged.
            if (!source.has("config")) {
                Log.e(TAG, "Invalid source " + source, e);
            }
        }
        // Reached on a null result or a JSON error. The fallback string goes through toSource, so
        // "$key" is looked up and other text is literal. Example:
        // {"type":"lookup","value":"a","fallback":"none"} with "a" unresolved gives "none".
        if (source.has("fallback")) {
            return resolveValue(context, toSource(source.optString("fallback")), contentNode);
        }
        return null;
    }
}

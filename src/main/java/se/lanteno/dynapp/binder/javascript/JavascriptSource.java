/*
 * Resolves "javascript" sources by running a named function from a named script, with an argument
 * dictionary built from content. On the main thread, each script gets a JavascriptRuntime cached
 * by name and loaded through a lazily created content provider. On any other thread, a fresh
 * runtime is built from a verified resource, used for one call and released. A locale change drops
 * both the cache and the provider, so scripts load again under the new locale. resolveKeys reports
 * the script, the function and the keys the argument expressions depend on.
 */
package se.lanteno.dynapp.binder.javascript;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.binder.SourceResolver;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.DefaultContentProvider;
import se.lanteno.dynapp.util.JsonUtils;
import timber.log.Timber;

public class JavascriptSource implements SourceResolver, LocaleListener {

    /**
     * Runtimes by script name, used only on the main thread; the whole map is replaced when the
     * locale changes.
     */
    private HashMap<String, JavascriptRuntime> scripts = new HashMap<>();
    /**
     * Created on the first cache miss and cleared on locale change; it reports locale changes back
     * to this object.
     */
    private DefaultContentProvider provider;

    private void ensureProvider(Context context) {
        if(provider != null) {
            return;
        }
        // Uses the application context so the long-lived provider does not hold on to a
        // shorter-lived context.
        provider = new DefaultContentProvider(context.getApplicationContext());
        provider.setListener(this);
    }

    /**
     * Wraps the "argument" value as a dictionary source and resolves it. Each resolved entry is
     * treated as a content key and fetched. A node becomes a JSON object, an array a JSON array,
     * bytes Base64 without line breaks, and a string stays a string. Other value types are not
     * added to the fetched dictionary.
     */
    private JSONObject buildArguments(Context context, JSONObject source, ContentNode model) {
        JSONObject argument = null;
        try {
            if(source.has("argument")) {
                JSONObject argSource = new JSONObject();
                argSource.put("type", "dictionary");
                argSource.put("value", source.opt("argument"));
                // The cast relies on a dictionary source resolving to a JSONObject.
                argument = (JSONObject) BindingResolver.resolveValue(context, argSource,
                        model);
            }
        } catch (JSONException e) {
            Timber.i("Could not create dictionary source from: %s", source);
        }

        // An argument that is empty or missing is returned as resolved, which may be null.
        if(!JsonUtils.isEmpty(argument)) {
            JSONObject dict = new JSONObject();
            Iterator<String> keys = argument.keys();
            while(keys.hasNext()) {
                String key = keys.next();

                String contentKey = null;
                try {
                    contentKey = argument.getString(key);
                    Object value =  ValueResolver.fetchContent(context, contentKey);
                    if((value instanceof ContentNode)) {
                        dict.put(key,((ContentNode) value).toJson());
                    } else if (value instanceof ContentArray) {
                        dict.put(key,((ContentArray) value).toJsonArray());
                    } else if (value instanceof byte[]) {
                        dict.put(key, Base64.encodeToString((byte[])value, Base64.NO_WRAP));
                    } else if (value instanceof String) {
                        dict.put(key, value);
                    }
                } catch (JSONException e) {
                    // A failure to read one key or to fetch its content only skips that key; the
                    // other entries are still fetched.
                    Timber.d("Could not get value for key: %s", key);
                } catch (IOException e) {
                    Timber.d("Could not get content for content key: %s", contentKey);
                }

            }
            // The fetched values and the resolved argument are combined by JsonUtils.merge before
            // being passed to the script.
            return JsonUtils.merge(dict, argument);
        }

        return argument;
    }

    @Override
    public String type() {
        return "javascript";
    }

    @Override
    public Object resolve(Context context, BindingResolver bindingResolver, JSONObject source, ContentNode model, String bufferKey) {
        String scriptName;
        String functionName;
        try {
            // Script and function names are binding expressions in their own right. If either key
            // is missing, resolving stops and null is returned.
            scriptName = BindingResolver.resolveTextFromString(context, source.getString("script"), model);
            functionName = BindingResolver.resolveTextFromString(context, source.getString("function"), model);
        } catch (JSONException e) {
            Timber.e(e, "Cannot resolve javascript without valid script and function.");
            return null;
        }

        long start = System.currentTimeMillis();
        JSONObject arguments = buildArguments(context, source, model);
        long delta = System.currentTimeMillis() - start;
        Timber.d("Resolving javascript arguments took: " + delta + " ms");


        JavascriptRuntime runtime;
        // Runtimes are cached only for calls made on the main thread.
        if(Looper.myLooper() == Looper.getMainLooper()) {

            runtime = scripts.get(scriptName);
            if(runtime == null) {
                ensureProvider(context);
                String script = null;
                try {
                    // The cast relies on the provider returning the script as text.
                    script = (String) provider.load(scriptName);
                } catch (IOException e) {
                    Timber.e(e, "Could not load javascript file: %s", scriptName);
                    // A failed load returns before anything is cached, so the next call for this
                    // script tries again.
                    return null;
                }
                runtime = new JavascriptRuntime(script);
                scripts.put(scriptName, runtime);
            }

        } else {
            // Off the main thread, the script is read through ResourceLoader instead of the
            // provider. The runtime is never cached and is released in finally, even when the call
            // throws.
            ResourceLoader loader = new ResourceLoader(context);
            String script;
            try {
                script = loader.readVerifiedString(scriptName);
            } catch (IOException e) {
                Timber.e(e, "Could not load javascript file: %s", scriptName);
                return null;
            }

            runtime = new JavascriptRuntime(script);
            try {
                return runtime.call(functionName, arguments);
            } finally {
                runtime.release2();
            }
        }

        // A cached runtime stays open after the call and is reused for the next main-thread call
        // with the same script.
        return runtime.call(functionName, arguments);
    }

    /**
     * Script and function names are added as given, without resolving them. If "argument" is
     * missing, getJSONObject throws, the error is logged, and the set holds only those two names.
     */
    @Override
    public Set<String> resolveKeys(BindingResolver bindingResolver, JSONObject source, ContentNode model, String defaultFormat) {
        Set<String> keys = new HashSet<>();
        try {
            keys.add(source.optString("script"));
            keys.add(source.optString("function"));

            JSONObject argumentDefs =source.getJSONObject("argument");
            Iterator<String> iterator = argumentDefs.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                try {
                    keys.addAll(bindingResolver.collectKeysFromString(argumentDefs.getString(key),model, defaultFormat));
                } catch (JSONException e) {
                    Timber.e(e, "Could not get source for key: %s", key);
                }
            }

        } catch (JSONException e) {
            Timber.e(e, "Could not resolve keys");
        }
        return keys;
    }

    /**
     * Swaps in an empty map first, so lookups from here on start fresh. Closing and nulling the
     * provider makes ensureProvider create a new one. The old runtimes are released last.
     */
    @Override
    public void onLocaleChanged(String locale) {
        HashMap<String, JavascriptRuntime> oldScripts = scripts;
        scripts = new HashMap<>();
        provider.close();
        provider = null;

        Iterator<HashMap.Entry<String, JavascriptRuntime>> iterator = oldScripts.entrySet().iterator();

        while(iterator.hasNext()) {
            HashMap.Entry<String, JavascriptRuntime> entry = iterator.next();
            JavascriptRuntime runtime = entry.getValue();
            runtime.release2();
        }
    }
}

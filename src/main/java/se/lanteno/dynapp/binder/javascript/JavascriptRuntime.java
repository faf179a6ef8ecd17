/*
 * Wraps one V8 engine that runs a script once at construction and then calls the script's global
 * functions by name with a single JSON object argument. The argument is converted from org.json
 * into V8 values, and every handle created for it is recorded so call can release them after the
 * function returns. Results come back as JSONObject, JSONArray or a string. Function handles are
 * cached by name and freed only with the engine in release2, so the instance must not be used
 * after that call.
 */
package se.lanteno.dynapp.binder.javascript;

import android.util.Log;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptRuntime {

    private static final String TAG = JavascriptRuntime.class.getSimpleName();

    /**
     * Function handles looked up from the global scope; each one stays open until release2
     * releases it.
     */
    private HashMap<String, V8Function> functions = new HashMap<>();

    private V8 runtime;

    public JavascriptRuntime(String script) {
        runtime = V8.createV8Runtime();
        // The top-level code runs here, so functions the script declares become globals that call
        // can look up later.
        runtime.executeVoidScript(script);
    }

    /**
     * Conversion rules: null stays null, and V8 arrays and objects become JSONArray and
     * JSONObject, with their handles released. Any other value, V8 or Java, is returned as its
     * toString text, so a JS number 3 comes back as "3".
     */
    private Object convertValue(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof V8Value) {
            if (object instanceof V8Array) {
                return convertArray((V8Array) object);
            }

            if (object instanceof V8Object) {
                return convertObject((V8Object) object);
            }

            Log.e(TAG, "Could not parse " + object.toString());
        }
        return object.toString();
    }

    private JSONArray convertArray(V8Array array) {
        JSONArray jsonArray = new JSONArray();
        int length = array.length();
        for (int i = 0; i < length; i++) {
            // Nested arrays and objects are converted recursively; every other element type is
            // stored as the raw value that get returns.
            int type = array.getType(i);
            switch (type) {
                case V8Value.V8_ARRAY:
                    jsonArray.put(convertArray(array.getArray(i)));
                    break;
                case V8Value.V8_OBJECT:
                    jsonArray.put(convertObject(array.getObject(i)));
                    break;
                default:
                    jsonArray.put(array.get(i));
                    break;

            }
        }

        // Releases the handle it was given, so the caller must not touch the array afterwards.
        // Nested handles are released inside the recursive calls.
        array.release();
        return jsonArray;
    }

    private JSONObject convertObject(V8Object object) {
        JSONObject json = new JSONObject();
        // A key whose value cannot be put into the JSONObject is logged and skipped, and the
        // remaining keys are still converted.
        for (String key : object.getKeys()) {
            try {
                int type = object.getType(key);
                switch (type) {
                    case V8Value.V8_ARRAY:
                        json.put(key, convertArray(object.getArray(key)));
                        break;
                    case V8Value.V8_OBJECT:
                        json.put(key, convertObject(object.getObject(key)));
                        break;
                    default:
                        json.put(key, object.get(key));
                        break;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not read value", e);
            }
        }
        object.release();
        return json;
    }

    /**
     * Every container created here, including nested ones, is added to the list so the caller can
     * release them all in one pass. Supported values are JSON objects, JSON arrays, String,
     * Boolean, Integer and Double. Any other value, such as a Long, is logged and not pushed,
     * which shifts later elements down one index.
     */
    private V8Array toV8Array(V8 runtime, ArrayList<V8Value> list, JSONArray array) {
        V8Array v8Array = new V8Array(runtime);
        list.add(v8Array);

        int length = array.length();
        for (int i = 0; i < length; i++) {
            Object value = array.opt(i);
            if (value instanceof JSONObject) {
                v8Array.push(toV8Object(runtime, list, (JSONObject) value));
            } else if (value instanceof JSONArray) {
                v8Array.push(toV8Array(runtime, list, (JSONArray) value));
            } else if (value instanceof String) {
                v8Array.push((String) value);
            } else if (value instanceof Boolean) {
                v8Array.push((Boolean) value);
            } else if (value instanceof Integer) {
                v8Array.push((Integer) value);
            } else if (value instanceof Double) {
                v8Array.push((Double) value);
            } else {
                Log.e(TAG, "Could not translate from JSON to V8Object " + value.toString());
            }

        }

        return v8Array;
    }

    /**
     * Works like toV8Array, but a key whose value type is not supported is logged and left out of
     * the V8 object.
     */
    private V8Object toV8Object(V8 runtime, ArrayList<V8Value> list, JSONObject object) {
        V8Object v8Object = new V8Object(runtime);
        list.add(v8Object);
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = object.opt(key);

            if (value instanceof JSONObject) {
                v8Object.add(key, toV8Object(runtime, list, (JSONObject) value));
            } else if (value instanceof JSONArray) {
                v8Object.add(key, toV8Array(runtime, list, (JSONArray) value));
            } else if (value instanceof String) {
                v8Object.add(key, (String) value);
            } else if (value instanceof Boolean) {
                v8Object.add(key, (Boolean) value);
            } else if (value instanceof Integer) {
                v8Object.add(key, (Integer) value);
            } else if (value instanceof Double) {
                v8Object.add(key, (Double) value);
            } else {
                Log.e(TAG, "Could not translate from JSON to V8Object " + value.toString());
            }

        }

        return v8Object;
    }

    /**
     * Calls the named global function with the converted arguments as its only parameter and
     * converts the returned value back to Java. Handles for the arguments and the parameter array
     * are released in the finally block, even when the script throws.
     */
    public Object call(String function, JSONObject arguments) {
        V8Function f = functions.get(function);
        // On the first call for a name, the function is fetched from the global object and cached
        // for later calls.
        if (f == null) {
            f = (V8Function) runtime.getObject(function);
            functions.put(function, f);
        }

        V8Array params = new V8Array(runtime);
        V8Object argumentObjects = null;
        ArrayList<V8Value> references = new ArrayList<>();
        if (arguments != null) {
            argumentObjects = toV8Object(runtime, references, arguments);
        }
        // The function always gets exactly one parameter: the converted object, or null when no
        // arguments were given.
        params.push(argumentObjects);
        Object result;
        try {
            result = convertValue(f.call(null, params));
        } finally {
            for (V8Value arg : references) {
                arg.release();
            }
            if (argumentObjects != null) {
                argumentObjects.release();
            }
            params.release();
        }

        return result;
    }

    /**
     * Frees every cached function handle first, then the engine itself; after this no handle from
     * this instance may be used.
     */
    public void release2() {

        Iterator<HashMap.Entry<String, V8Function>> iterator = functions.entrySet().iterator();

        while(iterator.hasNext()) {
            HashMap.Entry<String, V8Function> entry = iterator.next();
            V8Function f = entry.getValue();
            f.release();
        }

        runtime.release();
    }
}

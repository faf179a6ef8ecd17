// Stand-in for com.eclipsesource.v8.V8Object of J2V8 (native V8 bindings, not served and not built for
// every architecture): a JavaScript object, here a Rhino Scriptable.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Object extends V8Value {

    public V8Object(V8 v8) {
        this(v8, v8.newObject());
    }

    V8Object(V8 v8, Scriptable value) {
        super(v8, value);
    }

    public String[] getKeys() {
        Object[] ids = value.getIds();
        String[] keys = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            keys[i] = String.valueOf(ids[i]);
        }
        return keys;
    }

    public int getType(String key) {
        return V8.typeOf(ScriptableObject.getProperty(value, key));
    }

    public Object get(String key) {
        return v8.toJava(ScriptableObject.getProperty(value, key));
    }

    public V8Array getArray(String key) {
        return (V8Array) get(key);
    }

    public V8Object getObject(String key) {
        return (V8Object) get(key);
    }

    /**
     * None of the add methods check for a released handle, where J2V8 refuses to use one.
     */
    public V8Object add(String key, V8Value v) {
        ScriptableObject.putProperty(value, key, v == null ? null : v.getScriptable());
        return this;
    }

    public V8Object add(String key, String v) {
        ScriptableObject.putProperty(value, key, v);
        return this;
    }

    public V8Object add(String key, boolean v) {
        ScriptableObject.putProperty(value, key, v);
        return this;
    }

    public V8Object add(String key, int v) {
        ScriptableObject.putProperty(value, key, v);
        return this;
    }

    public V8Object add(String key, double v) {
        ScriptableObject.putProperty(value, key, v);
        return this;
    }

    @Override
    public String toString() {
        Context.enter();
        try {
            return Context.toString(value);
        } finally {
            Context.exit();
        }
    }
}

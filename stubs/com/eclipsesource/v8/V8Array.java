// Stand-in for com.eclipsesource.v8.V8Array of J2V8 (native V8 bindings, not served and not built for
// every architecture): a JavaScript array, here a Rhino NativeArray.
package com.eclipsesource.v8;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Array extends V8Object {

    public V8Array(V8 v8) {
        this(v8, v8.newArray());
    }

    V8Array(V8 v8, Scriptable value) {
        super(v8, value);
    }

    public int length() {
        return (int) ((NativeArray) value).getLength();
    }

    public int getType(int index) {
        return V8.typeOf(ScriptableObject.getProperty(value, index));
    }

    public Object get(int index) {
        return v8.toJava(ScriptableObject.getProperty(value, index));
    }

    public V8Array getArray(int index) {
        return (V8Array) get(index);
    }

    public V8Object getObject(int index) {
        return (V8Object) get(index);
    }

    /**
     * No push checks whether this handle or the pushed one was released, where J2V8 refuses a
     * released object.
     */
    private V8Array pushValue(Object v) {
        ScriptableObject.putProperty(value, length(), v);
        return this;
    }

    public V8Array push(V8Value v) {
        return pushValue(v == null ? null : v.getScriptable());
    }

    public V8Array push(String v) {
        return pushValue(v);
    }

    public V8Array push(boolean v) {
        return pushValue(v);
    }

    public V8Array push(int v) {
        return pushValue(v);
    }

    public V8Array push(double v) {
        return pushValue(v);
    }
}

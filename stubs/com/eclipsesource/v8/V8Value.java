// Stand-in for com.eclipsesource.v8.V8Value of J2V8 (native V8 bindings, not served and not built for
// every architecture): a handle to a JavaScript value of a V8 runtime, here a Rhino value.
package com.eclipsesource.v8;

import org.mozilla.javascript.Scriptable;

public abstract class V8Value {
    public static final int NULL = 0;
    public static final int INTEGER = 1;
    public static final int DOUBLE = 2;
    public static final int BOOLEAN = 3;
    public static final int STRING = 4;
    public static final int V8_ARRAY = 5;
    public static final int V8_OBJECT = 6;
    public static final int V8_FUNCTION = 7;
    public static final int UNDEFINED = 99;

    protected final V8 v8;
    protected final Scriptable value;
    private boolean released;

    V8Value(V8 v8, Scriptable value) {
        this.v8 = v8;
        this.value = value;
    }

    Scriptable getScriptable() {
        return value;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }
}

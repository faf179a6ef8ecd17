// Stand-in for com.eclipsesource.v8.V8 of J2V8 (native V8 bindings, not served and not built for
// every architecture): a JavaScript runtime, here one Rhino (org.mozilla:rhino) scope run in
// interpreted mode.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class V8 extends V8Object {

    private V8(Scriptable scope) {
        super(null, scope);
    }

    public static V8 createV8Runtime() {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            return new V8(cx.initStandardObjects());
        } finally {
            Context.exit();
        }
    }

    Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        return cx;
    }

    Scriptable getScope() {
        return value;
    }

    Scriptable newObject() {
        Context cx = enter();
        try {
            return cx.newObject(value);
        } finally {
            Context.exit();
        }
    }

    Scriptable newArray() {
        Context cx = enter();
        try {
            return cx.newArray(value, 0);
        } finally {
            Context.exit();
        }
    }

    public void executeVoidScript(String script) {
        Context cx = enter();
        try {
            // A script error surfaces here as Rhino's own exception, not as J2V8's
            // V8ScriptException.
            cx.evaluateString(value, script, "script", 1, null);
        } finally {
            Context.exit();
        }
    }

    @Override
    public Object get(String key) {
        return toJava(ScriptableObject.getProperty(value, key));
    }

    static int typeOf(Object o) {
        if (o == null) {
            return NULL;
        } else if (o == Undefined.instance || o == Scriptable.NOT_FOUND) {
            return UNDEFINED;
        } else if (o instanceof Boolean) {
            return BOOLEAN;
        } else if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            // Here -2147483648 gives DOUBLE and -0 gives INTEGER, while J2V8 reports INTEGER
            // exactly for V8's 32-bit integers, so the reverse for both.
            return d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE ? INTEGER : DOUBLE;
        } else if (o instanceof CharSequence) {
            return STRING;
        } else if (o instanceof NativeArray) {
            return V8_ARRAY;
        } else if (o instanceof Function) {
            return V8_FUNCTION;
        } else if (o instanceof Scriptable) {
            return V8_OBJECT;
        }
        return UNDEFINED;
    }

    /**
     * Rhino values as J2V8 hands them out: Integer, Double, Boolean, String, null, or a handle; an
     * undefined value is an empty object handle, as J2V8's undefined object has no keys.
     */
    Object toJava(Object o) {
        V8 v8 = this.v8 == null ? this : this.v8;
        switch (typeOf(o)) {
            case NULL:
                return null;
            case INTEGER:
                return ((Number) o).intValue();
            case DOUBLE:
                return ((Number) o).doubleValue();
            case BOOLEAN:
            case STRING:
                return o instanceof CharSequence ? o.toString() : o;
            case V8_ARRAY:
                return new V8Array(v8, (Scriptable) o);
            case V8_FUNCTION:
                return new V8Function(v8, (Scriptable) o);
            case V8_OBJECT:
                return new V8Object(v8, (Scriptable) o);
            default:
                return new V8Object(v8, v8.newObject());
        }
    }
}

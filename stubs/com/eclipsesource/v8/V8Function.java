// Stand-in for com.eclipsesource.v8.V8Function of J2V8 (native V8 bindings, not served and not built
// for every architecture): a JavaScript function, here a Rhino Function.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class V8Function extends V8Object {

    V8Function(V8 v8, Scriptable value) {
        super(v8, value);
    }

    /**
     * Calls the function with the array's elements as its arguments; a null receiver means the
     * global object.
     */
    public Object call(V8Object receiver, V8Array parameters) {
        Context cx = v8.enter();
        try {
            Scriptable thisObj = receiver == null ? v8.getScope() : receiver.getScriptable();
            Object[] args = parameters == null ? new Object[0] : cx.getElements(parameters.getScriptable());
            return v8.toJava(((Function) value).call(cx, v8.getScope(), thisObj, args));
        } finally {
            Context.exit();
        }
    }
}

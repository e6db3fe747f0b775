// Stand-in for the neonjs engine's JSException, implemented over Rhino: a thrown script value as
// Java sees it, with the value's stack when it is an Error. Needs an entered context.
package dev.mooner.neonjs.runtime;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Symbol;

public class JSException extends RuntimeException {
    private final String jsStack;

    public JSException(Object value) {
        super(value instanceof JSObject handle && handle.object instanceof Symbol
                ? handle.object.toString()
                : ScriptRuntime.toString(JSObject.toRhino(value)));
        var stack = value instanceof JSObject handle
                && handle.object instanceof ScriptableObject error
                && "Error".equals(error.getClassName())
                ? ScriptableObject.getProperty(error, "stack")
                : null;
        this.jsStack = stack instanceof CharSequence text ? text.toString() : null;
    }

    public String getJsStack() {
        return jsStack;
    }

    public String describe() {
        return getMessage();
    }
}

// Stand-in for the neonjs engine's NeonException, implemented over Rhino: a script failure with
// the script's stack.
package dev.mooner.neonjs;

import dev.mooner.neonjs.runtime.JSException;
import dev.mooner.neonjs.runtime.JSObject;

import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.WrappedException;

public class NeonException extends RuntimeException {
    private final String jsStack;

    NeonException(String message, String jsStack, Throwable cause) {
        super(message, cause);
        this.jsStack = jsStack;
    }

    public String getJsStack() {
        return jsStack;
    }

    /**
     * What a Rhino failure becomes in Java: a Java exception thrown inside a script comes out as
     * itself. Needs an entered context.
     */
    public static RuntimeException of(RhinoException failure) {
        if (failure instanceof WrappedException wrapped) {
            var host = wrapped.getWrappedException();
            return host instanceof RuntimeException runtime
                    ? runtime
                    : new NeonException(String.valueOf(host), null, host);
        }
        if (failure instanceof JavaScriptException thrown) {
            var value = new JSException(JSObject.toRaw(thrown.getValue()));
            var stack = value.getJsStack();
            return new NeonException(
                    value.getMessage(),
                    stack == null || stack.isBlank() ? thrown.getScriptStackTrace() : stack,
                    failure);
        }
        return new NeonException(failure.getMessage(), failure.getScriptStackTrace(), failure);
    }
}

/*
 * Common contract for Java wrappers of guest values, each tied to its document runtime and able to
 * return the guest value and a display string.
 */
package io.github.lanlara.kltytonui.script.neon.host;

import dev.mooner.neonjs.NeonValue;
import dev.mooner.neonjs.runtime.JSException;

import io.github.lanlara.kltytonui.script.neon.NeonDocumentRuntime;

public interface NeonScriptValue {
    NeonDocumentRuntime owner();

    NeonValue toGuestValue();

    default String toDisplayString() {
        return owner().accessValue(context -> {
            NeonValue value = toGuestValue();
            if (value.isError()) {
                JSException failure = new JSException(owner().engine().raw(value));
                String stack = failure.getJsStack();
                // An error shows its description, followed by a newline and the stack only when
                // the stack is non-null and non-blank.
                return stack == null || stack.isBlank() ? failure.describe()
                        : failure.describe() + "\n" + stack;
            }
            return value.toString();
        });
    }
}

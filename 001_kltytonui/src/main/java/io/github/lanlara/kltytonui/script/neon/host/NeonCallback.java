/*
 * Wraps a script function as a Java Consumer and Runnable so host code can call it. Once the
 * owning document runtime is no longer live, calls are skipped. Otherwise they run through the
 * owner's callback path and are handed to the converter. When the argument is an Event with a
 * currentTarget, that target becomes the function's receiver. The identity object gives callbacks
 * for one script function a shared key.
 */
package io.github.lanlara.kltytonui.script.neon.host;

import dev.mooner.neonjs.NeonValue;

import io.github.lanlara.kltytonui.event.Event;
import io.github.lanlara.kltytonui.script.neon.NeonDocumentRuntime;

import java.util.function.Consumer;

public final class NeonCallback implements Consumer<Object>, Runnable, NeonScriptValue {
    private final NeonHostConverter converter;
    private final NeonDocumentRuntime owner;
    private final NeonValue function;
    private final Object identity;

    NeonCallback(NeonHostConverter converter, NeonDocumentRuntime owner, NeonValue function, Object identity) {
        this.converter = converter;
        this.owner = owner;
        this.function = function;
        this.identity = identity;
    }

    public Object identityKey() {
        return identity;
    }

    @Override
    public NeonDocumentRuntime owner() {
        return owner;
    }

    @Override
    public NeonValue toGuestValue() {
        return owner.accessValue(_ -> function);
    }

    @Override
    public void accept(Object argument) {
        invoke(argument, true);
    }

    @Override
    public void run() {
        invoke(null, false);
    }

    /**
     * hasArgument separates accept(null), which passes an explicit null, from run(), which passes
     * no argument at all.
     */
    private void invoke(Object argument, boolean hasArgument) {
        if (!owner.isLive()) return;
        owner.runCallback(Void.TYPE, _ -> {
            Object self =
                    argument instanceof Event event && event.currentTarget != null
                    ? event.currentTarget : null;
            converter.invoke(function, self, argument, hasArgument);
            return null;
        });
    }
}

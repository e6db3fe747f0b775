/*
 * Forwards accept and run to a non-null NeonCallback and exposes its identity key. The converter
 * and the bindings both reach through it to the callback's guest function.
 */
package io.github.lanlara.kltytonui.script.neon.host;

import java.util.Objects;
import java.util.function.Consumer;

public final class NeonCallbackAdapter implements Consumer<Object>, Runnable {
    private final NeonCallback function;

    public NeonCallbackAdapter(NeonCallback function) {
        this.function = Objects.requireNonNull(function);
    }

    public NeonCallback function() {
        return function;
    }

    public Object identityKey() {
        return function.identityKey();
    }

    @Override
    public void accept(Object argument) {
        function.accept(argument);
    }

    @Override
    public void run() {
        function.run();
    }
}

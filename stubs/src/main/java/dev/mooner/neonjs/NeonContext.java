// Stand-in for the neonjs engine's NeonContext, implemented over one Rhino Context: a re-entrant
// lock, an anchor realm and the promise job queue, which runs only in runJobs unless autoRunJobs.
package dev.mooner.neonjs;

import dev.mooner.neonjs.builtins.Builtins;
import dev.mooner.neonjs.runtime.JSException;
import dev.mooner.neonjs.runtime.JSObject;
import dev.mooner.neonjs.runtime.Realm;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class NeonContext {
    private final ReentrantLock lock = new ReentrantLock();
    private final Context rhino;
    private final Realm anchor;
    private boolean draining;
    private volatile boolean closed;
    private BiConsumer<Throwable, Boolean> uncaughtErrorHandler;

    NeonContext(boolean autoRunJobs, List<Consumer<Realm>> extensions) {
        // Rhino drains its microtasks after every top-level script; that is held back here.
        this.rhino = new Context(ContextFactory.getGlobal()) {
            @Override
            public void processMicrotasks() {
                if (autoRunJobs || draining) {
                    super.processMicrotasks();
                }
            }
        };
        rhino.setLanguageVersion(Context.VERSION_ES6);
        rhino.setOptimizationLevel(-1);
        rhino.setTrackUnhandledPromiseRejections(true);
        this.anchor = new Realm(this);
        enter(() -> {
            Builtins.install(anchor);
            return null;
        });
        extensions.forEach(extension -> extension.accept(anchor));
    }

    public <T> T enter(Supplier<T> block) {
        lock.lock();
        try {
            if (closed) {
                throw new IllegalStateException("context is closed");
            }
            ContextFactory.getGlobal().enterContext(rhino);
            try {
                return block.get();
            } finally {
                Context.exit();
            }
        } finally {
            lock.unlock();
        }
    }

    public void eval(String source, String sourceName) {
        js(() -> rhino.evaluateString(global(), source, sourceName, 1, null));
    }

    public NeonValue get(String name) {
        return js(() -> value(ScriptableObject.getProperty(global(), name)));
    }

    public NeonValue createFunction(String name, Function<NeonValue[], NeonValue> body) {
        return js(() -> value(new LambdaFunction(global(), name, 1, (cx, scope, self, args) -> {
            try {
                return JSObject.toRhino(unwrapValue(body.apply(
                        Arrays.stream(args).map(this::value).toArray(NeonValue[]::new))));
            } catch (NeonException failure) {
                // A script error that crossed Java goes on as the original script error.
                throw failure.getCause() instanceof RhinoException original ? original : failure;
            }
        })));
    }

    public Object wrapValue(Object raw) {
        return new NeonValue(this, raw);
    }

    public Object unwrapValue(NeonValue value) {
        return value == null ? null : value.raw;
    }

    public Throwable rejectionToHost(Object value) {
        return enter(() -> new JSException(value));
    }

    public void setUncaughtErrorHandler(BiConsumer<Throwable, Boolean> handler) {
        this.uncaughtErrorHandler = handler;
    }

    /**
     * Runs queued promise jobs until none is left; a failing job goes to the uncaught error
     * handler, then rejections still unhandled do.
     */
    public void runJobs() {
        enter(() -> {
            draining = true;
            try {
                while (true) {
                    try {
                        rhino.processMicrotasks();
                        break;
                    } catch (RuntimeException failure) {
                        report(failure instanceof RhinoException script ? NeonException.of(script) : failure, false);
                    }
                }
                rhino.getUnhandledPromiseTracker().process(
                        reason -> report(rejectionToHost(JSObject.toRaw(reason)), true));
            } finally {
                draining = false;
            }
            return null;
        });
    }

    public void close() {
        lock.lock();
        try {
            closed = true;
        } finally {
            lock.unlock();
        }
    }

    <T> T js(Supplier<T> operation) {
        return enter(() -> {
            try {
                return operation.get();
            } catch (RhinoException failure) {
                throw NeonException.of(failure);
            }
        });
    }

    private NeonValue value(Object rhinoValue) {
        return new NeonValue(this, JSObject.toRaw(rhinoValue));
    }

    private Scriptable global() {
        return anchor.getGlobalObject().object;
    }

    private void report(Throwable failure, boolean rejected) {
        if (uncaughtErrorHandler != null) {
            uncaughtErrorHandler.accept(failure, rejected);
        }
    }
}

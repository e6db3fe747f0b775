/*
 * Owns one lazily created NeonJS engine and context, shared by every document runtime, plus a
 * cache of compiled scripts keyed by source name and text. `initialize` builds the engine on first
 * use, evaluates two bootstrap resources and reads `__kuiEngine` as the api object. `run` is
 * reentrant. Only the outermost call opens a window script task, and on exit it synchronizes
 * ownership, drains jobs twice and closes realms that were retired in the meantime. `inDocument`
 * makes a runtime the thread's active document and the context document for one operation. While a
 * run is on the stack, closing and retiring are deferred until that outermost run finishes.
 */
package io.github.lanlara.kltytonui.script.neon;

import dev.mooner.neonjs.NeonContext;
import dev.mooner.neonjs.NeonValue;
import dev.mooner.neonjs.builtins.Builtins;
import dev.mooner.neonjs.compiler.CodeBlock;
import dev.mooner.neonjs.runtime.Realm;
import dev.mooner.neonjs.vm.Evaluator;

import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Window;
import io.github.lanlara.kltytonui.loader.ClientLoader;
import io.github.lanlara.kltytonui.script.neon.host.NeonHostConverter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class NeonEngine {

    /**
     * Library engine; null before `initialize` and again after `closeContext`.
     */
    private dev.mooner.neonjs.NeonEngine engine;
    /**
     * Volatile because `retire` and `close` read it before entering the context.
     */
    private volatile NeonContext context;
    /**
     * Realm handed over by the builder's extension callback. Every document realm shares its
     * agent, and every script is compiled against it.
     */
    private Realm anchor;
    private NeonValue api;
    private volatile NeonHostConverter converter;
    /**
     * Filled only by `prepare`. `compile` reads it but does not store misses. Cleared by
     * `beginResourceGeneration` and `closeContext`.
     */
    private final Map<ScriptKey, CodeBlock> scripts = new HashMap<>();
    /**
     * Runtimes that were live when entered during the current outermost run. Their ownership is
     * synchronized at the end of that run, and the set is then cleared.
     */
    private final Set<NeonDocumentRuntime> touched =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Runtimes released while a run was in progress. Their realms are closed, and the set is
     * emptied, when the outermost run finishes.
     */
    private final Set<NeonDocumentRuntime> retired =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Nesting counter for `run`. Nested calls do not increment it, so it is only ever 0 or 1.
     */
    private int depth;
    private volatile boolean closed;

    public <T> T run(
            NeonDocumentRuntime owner,
            NeonDocumentRuntime.Operation<T> operation) {
        NeonContext ctx = initialize();
        return ctx.enter(() -> {
            // Checked after entering the context, so a `close` that completed before this run
            // began is seen here.
            if (this.closed) {
                throw new IllegalStateException("NeonJS engine has been closed");
            }
            // A nested run only switches the active document. All end-of-run work belongs to the
            // outermost call.
            if (this.depth > 0) {
                return inDocument(owner, operation);
            }
            this.depth++;
            Window.window.beginScriptTask();
            try {
                return inDocument(owner, operation);
            } finally {
                try {
                    try {
                        // Ownership is synchronized before the job queue is drained, and again
                        // after the second drain, because jobs may run more script that touches
                        // documents.
                        this.synchronizeOwnership();
                        // Drain pending jobs while the script task is still open.
                        inDocument(owner, innerContext -> {
                            this.context.runJobs();
                            return null;
                        });
                    } finally {
                        Window.window.endScriptTask();
                    }
                    try {
                        // Drain jobs queued after the script task ended.
                        inDocument(owner, innerContext -> {
                            this.context.runJobs();
                            return null;
                        });
                    } finally {
                        this.synchronizeOwnership();
                    }
                } finally {
                    // Realms whose `retire` was deferred are closed here. A `close` requested
                    // during the run also tears down the context here, after every drain.
                    this.depth--;
                    this.touched.clear();
                    // The set is iterated over a copy because `closeRealm` can lead to further
                    // retire calls.
                    for (var runtime : new ArrayList<>(this.retired)) {
                        runtime.closeRealm();
                    }
                    this.retired.clear();
                    if (this.closed) {
                        this.closeContext();
                    }
                }
            }
        });
    }

    public <T> T inDocument(
            NeonDocumentRuntime owner,
            NeonDocumentRuntime.Operation<T> operation) {
        // The previous active runtime is restored in the finally block, so nested calls unwind to
        // the outer document even on failure.
        var previous = NeonPageRuntime.activate(owner);
        // Only live owners are recorded for end-of-run synchronization, so released runtimes are
        // skipped.
        if (owner != null && owner.isLive()) {
            this.touched.add(owner);
        }
        try (var scope = Document.withContext(
                owner == null ? null : owner.document())) {
            // The owner's realm is entered only once it exists. Before `ensureRealm`, for example
            // inside the first `run`, the operation runs in whatever realm is current.
            return owner != null && owner.realm() != null
                    ? owner.realm().enter(() -> operation.run(this.context))
                    : operation.run(this.context);
        } finally {
            NeonPageRuntime.restore(previous);
        }
    }

    Realm createRealm() {
        // The new realm shares the anchor's agent, and builtins are installed from inside it.
        var realm = new Realm(this.anchor.agent);
        realm.enter(() -> {
            Builtins.install(realm);
            return null;
        });
        return realm;
    }

    NeonValue createBridge(NeonDocumentRuntime owner, Realm realm) {
        // A host function that script calls with one function argument. It invokes that argument
        // with `owner` made active, so code in the bridge can re-enter its own document.
        var enter = this.context.createFunction("enterDocument", args ->
                this.inDocument(owner, ignored -> args[0].call()));
        return this.api.callMember(
                "createBridge",
                enter,
                this.value(realm.getGlobalObject()));
    }

    void evaluate(Realm realm, String source, String sourceName) {
        var script = this.compile(source, sourceName);
        realm.enter(() -> {
            Evaluator.runScript(realm, script);
            return null;
        });
    }

    /**
     * A cache miss compiles the script again on every call without storing it, so only prepared
     * scripts are reused.
     */
    private CodeBlock compile(String source, String sourceName) {
        var key = new ScriptKey(sourceName, source);
        var compiled = this.scripts.get(key);
        return compiled == null
                ? Evaluator.compileScript(this.anchor, source, sourceName)
                : compiled;
    }

    public void prepare(String source, String sourceName) {
        // Blank sources are skipped. A repeated `(sourceName, source)` pair is compiled only once.
        if (source == null || source.isBlank()) {
            return;
        }
        NeonContext ctx = initialize();
        ctx.enter(() -> {
            if (this.closed) {
                throw new IllegalStateException("NeonJS engine has been closed");
            }
            this.scripts.computeIfAbsent(
                    new ScriptKey(sourceName, source),
                    key -> Evaluator.compileScript(
                            this.anchor,
                            key.code(),
                            key.sourceName()));
            return null;
        });
    }

    public void beginResourceGeneration() {
        NeonContext ctx = initialize();
        ctx.enter(() -> {
            if (this.closed) {
                throw new IllegalStateException("NeonJS engine has been closed");
            }
            // Dropping the cache stops scripts from an earlier resource set being matched by name
            // and text.
            this.scripts.clear();
            return null;
        });
    }

    public NeonValue value(Object raw) {
        return (NeonValue) this.context.wrapValue(raw);
    }

    public Object raw(NeonValue value) {
        return this.context.unwrapValue(value);
    }

    public NeonContext context() {
        return this.context;
    }

    public NeonValue api() {
        return this.api;
    }

    public NeonHostConverter converter() {
        return this.converter;
    }

    boolean isClosed() {
        return this.closed;
    }

    /**
     * Matches by message: either this engine's own closed message or the library's `context is
     * closed`.
     */
    static boolean isClosedFailure(IllegalStateException failure) {
        return "NeonJS engine has been closed".equals(failure.getMessage())
                || "context is closed".equals(failure.getMessage());
    }

    void retire(NeonDocumentRuntime runtime) {
        var ctx = this.context;
        // If no context exists, the runtime is simply dropped without any realm work.
        if (ctx == null) {
            return;
        }
        var entered = new boolean[] { false };
        try {
            ctx.enter(() -> {
                entered[0] = true;
                // If the context was closed or recreated after it was captured, the runtime
                // belongs to no current context and is ignored.
                if (this.context != ctx) {
                    return null;
                }
                this.retired.add(runtime);
                // Outside a run the realm is closed at once. Inside a run it stays in `retired`
                // until the outermost run finishes.
                if (this.depth == 0) {
                    runtime.closeRealm();
                    this.retired.remove(runtime);
                }
                return null;
            });
        } catch (IllegalStateException failure) {
            // close() may have closed the context after it was captured here.
            if (!entered[0] && this.closed && isClosedFailure(failure)) {
                return;
            }
            throw failure;
        }
    }

    void close() {
        NeonContext ctx;
        // Reads the context under the same monitor as `initialize`. If nothing was created yet,
        // marking the engine closed is enough, because any later `initialize` throws.
        synchronized (this) {
            ctx = this.context;
            if (ctx == null) {
                this.closed = true;
                return;
            }
        }
        var entered = new boolean[] { false };
        try {
            ctx.enter(() -> {
                entered[0] = true;
                // A second `close` is a no-op.
                if (this.closed) {
                    return null;
                }
                this.closed = true;
                // Inside a run, teardown is left to the outermost run's finally block.
                if (this.depth == 0) {
                    this.closeContext();
                }
                return null;
            });
        } catch (IllegalStateException failure) {
            if (!entered[0] && this.closed && isClosedFailure(failure)) {
                return;
            }
            throw failure;
        }
    }

    private synchronized NeonContext initialize() {
        if (this.closed) {
            throw new IllegalStateException("NeonJS engine has been closed");
        }
        var existing = this.context;
        if (existing != null) {
            return existing;
        }
        if (this.closed) {
            throw new IllegalStateException("NeonJS engine has been closed");
        }

        var hostAccess = NeonHostConverter.hostAccess();
        // Jobs are not run automatically; `run` drains them explicitly at fixed points. The
        // extension callback captures the anchor realm during `build`.
        this.engine = dev.mooner.neonjs.NeonEngine.builder()
                .hostAccess(hostAccess)
                .autoRunJobs(false)
                .intl(true)
                .console(null)
                .jitThreshold(32)
                .backgroundCompilation(true)
                .extension(anchor -> this.anchor = anchor)
                .build();
        NeonContext ctx = null;
        try {
            ctx = this.engine.newContext();
            this.context = ctx;
            ctx.setUncaughtErrorHandler(
                    (failure, rejected) -> NeonPageRuntime.logFailure(
                            rejected
                                    ? "uncaught promise rejection"
                                    : "uncaught job error",
                            "jobs",
                            failure));

            // The two bootstrap resources are evaluated in order. A missing resource fails
            // initialization.
            for (var resource : new String[] {
                    "runtime/neon/engine.js",
                    "runtime/neon/host.js",
            }) {
                try (var input = ClientLoader.getResourceStream(resource)) {
                    if (input == null) {
                        throw new IllegalStateException("Missing NeonJS bootstrap: " + resource);
                    }
                    ctx.eval(new String(
                            input.readAllBytes(),
                            StandardCharsets.UTF_8), resource);
                }
            }
            // The bootstrap defines `__kuiEngine`, the api used for `createBridge` and `hasOwn`.
            this.api = ctx.get("__kuiEngine");
            this.converter = new NeonHostConverter(this, this.anchor, hostAccess);
            this.converter.installPackages();
            return ctx;
        } catch (IOException | RuntimeException failure) {
            if (ctx != null) {
                ctx.close();
            }
            this.engine.close();
            this.context = null;
            this.engine = null;
            throw new IllegalStateException("Could not initialize NeonJS", failure);
        }
    }

    private void synchronizeOwnership() {
        // Iterates over a copy because `inDocument` adds live owners to `touched` while the loop
        // runs.
        for (var runtime : new ArrayList<>(this.touched)) {
            if (runtime.isLive()) {
                this.inDocument(runtime, innerContext -> {
                    runtime.synchronizeOwnership();
                    return null;
                });
            }
        }
        this.converter.prune();
    }

    private void closeContext() {
        if (this.context == null) {
            return;
        }
        // The finally block resets every field even if closing the converter or the context
        // throws. The library engine is always closed.
        try {
            this.converter.close();
            this.scripts.clear();
            this.context.close();
        } finally {
            this.engine.close();
            this.context = null;
            this.api = null;
            this.converter = null;
            this.anchor = null;
            this.engine = null;
        }
    }

    /**
     * Equality covers both name and code, so an edited script under the same name gets its own
     * entry.
     */
    private record ScriptKey(String sourceName, String code) {}
}

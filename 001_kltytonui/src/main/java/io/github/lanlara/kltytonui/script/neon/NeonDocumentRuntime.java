/*
 * Ties one refresh generation of a document to a script realm and its host bindings, and sends
 * every script entry through the shared engine. `run` checks that the runtime is live, builds the
 * realm on first use and enters it. `runCallback` and `accessValue` are the entry points for calls
 * that come back into this document. The runtime stops being live when it is released, when its
 * document is disposed, or when the document's refresh generation moves past the one captured at
 * construction. `release` only marks the runtime and hands it to the engine, which calls
 * `closeRealm` either at once or when the outermost script run ends.
 */
package io.github.lanlara.kltytonui.script.neon;

import dev.mooner.neonjs.NeonContext;
import dev.mooner.neonjs.NeonValue;
import dev.mooner.neonjs.runtime.Realm;

import io.github.lanlara.kltytonui.LanlaraUI;
import io.github.lanlara.kltytonui.event.Event;
import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Node;
import io.github.lanlara.kltytonui.script.neon.host.NeonDocumentBindings;

/**
 * Script realm and Java host bindings owned by one document generation.
 */
public final class NeonDocumentRuntime {

    private final Document document;
    /**
     * Captured once at construction and never updated, so any later document refresh makes this
     * runtime stale and leads `runtimeFor` to replace it.
     */
    private final long generation;
    private final NeonEngine engine;
    private Realm realm;
    private NeonValue globals;
    private NeonDocumentBindings bindings;
    /**
     * Set by `release` and never cleared. It is volatile so that `isLive` and `ownsGeneration` see
     * the write without entering the context.
     */
    private volatile boolean released;

    NeonDocumentRuntime(Document document) {
        this.document = document;
        this.generation = document.getRefreshGeneration();
        this.engine = NeonPageRuntime.engine();
    }

    public Document document() {
        return this.document;
    }

    public NeonEngine engine() {
        return this.engine;
    }

    public NeonDocumentBindings bindings() {
        return this.bindings;
    }

    Realm realm() {
        return this.realm;
    }

    /**
     * Unlike `isLive`, this ignores disposal and compares against a caller-supplied generation;
     * `runtimeFor` uses it to decide whether the mapped runtime can be reused.
     */
    public boolean ownsGeneration(long generation) {
        return !this.released && this.generation == generation;
    }

    public boolean isLive() {
        return !this.released
                && !this.document.isDisposed()
                && this.generation == this.document.getRefreshGeneration();
    }

    public <T> T run(Operation<T> operation) {
        return this.engine.run(this, ctx -> {
            // The liveness check runs after the engine context is entered, so a release that
            // happened before entry fails here instead of running script in a stale realm.
            if (!this.isLive()) {
                throw new IllegalStateException("NeonJS document generation has been released");
            }
            // The realm is built lazily, so a runtime that never runs script never creates a realm
            // or bindings.
            this.ensureRealm();
            return this.realm.enter(() -> operation.run(ctx));
        });
    }

    public <T> T accessValue(Operation<T> operation) {
        // If another live runtime on the same engine is already active on this thread, the access
        // runs under that runtime's ownership; otherwise this runtime owns it. For example,
        // reading this document's value from inside another page's script keeps that page active.
        // Unlike `run`, no liveness check is made on this runtime.
        var active = NeonPageRuntime.activeDocument();
        var contextOwner = active != null
                && active.engine() == this.engine
                && active.isLive()
                ? active : this;
        return engine.run(contextOwner, operation);
    }

    /**
     * For a released owner, a void callback quietly returns null and any other return type throws.
     * The check is repeated inside the engine because a release can happen before the context is
     * entered.
     */
    public <T> T runCallback(Class<?> returnType, Operation<T> operation) {
        if (!isLive()) {
            return releasedCallback(returnType);
        }
        // A one-element array lets the lambda record whether the engine actually reached the
        // operation, so an entry failure can be told apart from a failure thrown by the callback
        // itself.
        var entered = new boolean[] { false };
        try {
            return this.engine.run(this, ctx -> {
                entered[0] = true;
                if (!isLive()) {
                    return releasedCallback(returnType);
                }
                return operation.run(ctx);
            });
        } catch (IllegalStateException failure) {
            // A failure is treated like a released callback only if it came from entering a closed
            // engine or context before the operation ran, and the runtime is no longer live. Every
            // other failure propagates.
            if (!entered[0]
                    && engine.isClosed()
                    && !isLive()
                    && NeonEngine.isClosedFailure(failure)) {
                return releasedCallback(returnType);
            }
            throw failure;
        }
    }

    private static <T> T releasedCallback(Class<?> returnType) {
        // For example, `returnType` `void.class` yields null, while `int.class` or `String.class`
        // throws.
        if (returnType == void.class) {
            return null;
        }
        throw new IllegalStateException("JavaScript callback owner has been released");
    }

    void evaluate(String source, Event event, String sourceName) {
        run(ctx -> {
            // Records whether the global object already had its own `event` property. This is only
            // computed when an event is supplied, so nothing is touched otherwise.
            var previousInjected = event != null && this.engine.api()
                    .callMember("hasOwn", this.globals, "event")
                    .asBoolean();
            var previousEvent = event == null ? null : this.globals.getMember("event");

            // The event is visible only while this source runs. The finally block restores the
            // earlier own value or removes the property, so later scripts evaluated without an
            // event never see this one.
            if (event != null) {
                this.globals.putMember("event", this.engine.converter().toGuest(event));
            }
            try {
                this.engine.evaluate(this.realm, source, sourceName);
            } finally {
                if (event != null) {
                    if (previousInjected) {
                        this.globals.putMember("event", previousEvent);
                    } else {
                        this.globals.removeMember("event");
                    }
                }
            }
            return null;
        });
    }

    void evaluateBootstrap(String source, String originalDocumentUuid) {
        run(ctx -> {
            // Exposed only for the duration of `global.js`, after `prepareBootstrap` has rewritten
            // the placeholder to this name. A null UUID becomes an empty string.
            this.globals.putMember(
                    "__auiDocumentUuid",
                    originalDocumentUuid == null ? "" : originalDocumentUuid);
            try {
                this.engine.evaluate(this.realm, source, "global.js");
            } finally {
                this.globals.removeMember("__auiDocumentUuid");
            }
            return null;
        });
    }

    /**
     * Builds the realm once: the global object, the bridge, the bindings and then the install
     * call, with the LanlaraUI class exposed last.
     */
    private void ensureRealm() {
        if (this.realm != null) {
            return;
        }
        this.realm = this.engine.createRealm();
        this.globals = this.engine.value(this.realm.getGlobalObject());
        var bridge = this.engine.createBridge(this, this.realm);
        this.bindings = new NeonDocumentBindings(this, bridge);
        bridge.callMember("install");
        this.globals.putMember(
                "LanlaraUI",
                this.engine.converter().toGuest(LanlaraUI.class));
    }

    /**
     * The flag is set before retiring, so `isLive` is already false while the engine closes the
     * realm, whether it does so now or at the end of the outermost run.
     */
    public void release() {
        this.released = true;
        this.engine.retire(this);
    }

    void treeChanged(Node node) {
        // Bindings exist only after the realm has been built, so notifications that arrive before
        // the first run are dropped.
        if (this.bindings != null) {
            this.bindings.treeChanged(node);
        }
    }

    void synchronizeOwnership() {
        if (this.bindings != null) {
            this.bindings.synchronizeOwnership();
        }
    }

    /**
     * Called by the engine. The finally block clears all three fields even if releasing the
     * bindings throws.
     */
    void closeRealm() {
        if (this.realm == null) {
            return;
        }
        try {
            this.bindings.release();
        } finally {
            this.realm = null;
            this.globals = null;
            this.bindings = null;
        }
    }

    @FunctionalInterface
    public interface Operation<T> {
        /**
         * Receives the engine's single shared context, not one per document.
         */
        T run(NeonContext context);
    }
}

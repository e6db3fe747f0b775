/*
 * Static entry point that maps each document UUID to its current runtime and holds the engine,
 * which `reload` replaces. `eval` and `evalGlobal` resolve the context document, obtain or create
 * its runtime through `runtimeFor`, and log and wrap any failure. A thread-local records which
 * runtime the current thread is running script for; `activate` and `restore` nest around each
 * engine entry. The remaining helpers recognise three kinds of callback value through the current
 * converter, and forward tree changes to the runtimes of the documents involved.
 */
package io.github.lanlara.kltytonui.script.neon;

import dev.mooner.neonjs.NeonException;
import dev.mooner.neonjs.runtime.JSException;

import io.github.lanlara.kltytonui.LanlaraUI;
import io.github.lanlara.kltytonui.event.Event;
import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Node;
import io.github.lanlara.kltytonui.loader.Loader;
import io.github.lanlara.kltytonui.parser.HTML;
import io.github.lanlara.kltytonui.script.neon.host.NeonCallback;
import io.github.lanlara.kltytonui.script.neon.host.NeonCallbackAdapter;
import io.github.lanlara.kltytonui.script.neon.host.NeonHostConverter;
import io.github.lanlara.kltytonui.util.KuiLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class NeonPageRuntime {

    /**
     * One runtime per document UUID string. A runtime from a stale generation is swapped out by
     * `runtimeFor`.
     */
    private static final Map<String, NeonDocumentRuntime> RUNTIMES =
            new ConcurrentHashMap<>();

    /**
     * Set and restored by `NeonEngine.inDocument` for the current thread only.
     */
    private static final ThreadLocal<NeonDocumentRuntime> ACTIVE =
            new ThreadLocal<>();

    /**
     * Volatile because `reload` swaps it while other code reads it.
     */
    private static volatile NeonEngine engine = new NeonEngine();

    private NeonPageRuntime() {
    }

    public static void eval(String script, Event event, String source) {
        // Blank scripts are skipped. Any runtime failure is logged and rethrown as
        // `IllegalStateException` naming the source.
        if (script == null || script.isBlank()) {
            return;
        }
        try {
            runtimeFor(currentDocument(source))
                    .evaluate(script, event, KuiLog.source(source));
        } catch (RuntimeException failure) {
            throw executionFailure(source, failure);
        }
    }

    public static void evalGlobal(String script, String originalDocumentUuid) {
        if (script == null || script.isBlank()) {
            return;
        }
        try {
            runtimeFor(currentDocument("global.js"))
                    .evaluateBootstrap(
                            prepareBootstrap(script),
                            originalDocumentUuid);
        } catch (RuntimeException failure) {
            throw executionFailure("global.js", failure);
        }
    }

    /**
     * Clears the cache, then precompiles `global.js` after the same placeholder rewrite that
     * `runtimeFor` applies, and under the same source name. That way the cache key `(global.js,
     * rewritten text)` matches what `evaluateBootstrap` later compiles.
     */
    public static void warmUp() {
        engine.beginResourceGeneration();
        engine.prepare(prepareBootstrap(Loader.readGlobalJS()), "global.js");
        for (var script : HTML.preparedScripts()) {
            engine.prepare(script.source(), script.sourceName());
        }
    }

    public static void release(Document document) {
        if (document == null) {
            return;
        }
        // The entry is removed before release, so a concurrent lookup cannot return the released
        // runtime.
        var runtime = RUNTIMES.remove(document.getUuid().toString());
        if (runtime != null) {
            runtime.release();
        }
    }

    /**
     * Releases every document runtime and replaces the engine with a new one.
     */
    public static void reload() {
        // Runtimes are released before the engine is closed, so `retire` can still enter the old
        // context to close their realms.
        for (var runtime : RUNTIMES.values()) {
            runtime.release();
        }
        RUNTIMES.clear();
        engine.close();
        engine = new NeonEngine();
    }

    /**
     * Same as `reload` except the engine is not replaced, so any later script entry fails with the
     * engine-closed error.
     */
    public static void shutdown() {
        for (var runtime : RUNTIMES.values()) {
            runtime.release();
        }
        RUNTIMES.clear();
        engine.close();
    }

    static NeonEngine engine() {
        return engine;
    }

    public static NeonDocumentRuntime activeDocument() {
        return ACTIVE.get();
    }

    public static boolean isActive() {
        return ACTIVE.get() != null;
    }

    /**
     * Host values are passed through unchanged.
     */
    public static Object wrapHostValue(Object value) {
        return value;
    }

    public static void treeChanged(Node node) {
        treeChanged(node, node == null ? null : node.document);
    }

    /**
     * A node that moved between documents notifies the previous document and, if it differs, the
     * current one. The one-argument form passes the node's own document, so it notifies only once.
     */
    public static void treeChanged(Node node, Document previousDocument) {
        if (node == null) {
            return;
        }
        notifyTreeChanged(node, previousDocument);
        if (node.document != previousDocument) {
            notifyTreeChanged(node, node.document);
        }
    }

    private static void notifyTreeChanged(Node node, Document document) {
        if (document == null) {
            return;
        }
        var runtime = RUNTIMES.get(document.getUuid().toString());
        if (runtime != null) {
            runtime.treeChanged(node);
        }
    }

    public static boolean isCallback(Object value) {
        // The converter is null while the engine is uninitialized or closed; then only the two
        // wrapper types count as callbacks.
        var converter = engine.converter();
        return value instanceof NeonCallback
                || value instanceof NeonCallbackAdapter
                || converter != null && converter.isNativeCallback(value);
    }

    public static Object callbackIdentity(Object value) {
        if (value instanceof NeonCallback function) {
            return function.identityKey();
        }
        if (value instanceof NeonCallbackAdapter adapter) {
            return adapter.identityKey();
        }
        var converter = engine.converter();
        // Without a converter the value itself serves as its identity.
        return converter == null ? value : converter.nativeIdentity(value);
    }

    public static Consumer<Object> createCallback(
            Object value) {
        // An adapter is returned as is. Other values are wrapped when a callback function can be
        // found, otherwise the result is null.
        if (value instanceof NeonCallbackAdapter adapter) {
            return adapter;
        }
        var function = callbackFunction(value);
        return function == null ? null : new NeonCallbackAdapter(function);
    }

    private static NeonCallback callbackFunction(Object value) {
        if (value instanceof NeonCallback function) {
            return function;
        }
        if (value instanceof NeonCallbackAdapter adapter) {
            return adapter.function();
        }
        var converter = engine.converter();
        return converter == null ? null : converter.nativeCallback(value);
    }

    static NeonDocumentRuntime activate(NeonDocumentRuntime runtime) {
        var previous = ACTIVE.get();
        ACTIVE.set(runtime);
        return previous;
    }

    static void restore(NeonDocumentRuntime runtime) {
        if (runtime == null) {
            // Null removes the thread-local entry instead of storing null.
            ACTIVE.remove();
        } else {
            ACTIVE.set(runtime);
        }
    }

    private static IllegalStateException executionFailure(
            String source,
            RuntimeException failure) {
        logFailure("script failed", source, failure);
        return new IllegalStateException(
                "NeonJS execution failed: " + KuiLog.source(source),
                failure);
    }

    static void logFailure(String operation, String source, Throwable failure) {
        // When either exception type carries a non-blank JS stack, it is logged after the source
        // line. Otherwise only the Java throwable is logged.
        var guestStack = failure instanceof NeonException neon
                ? neon.getJsStack()
                : (Object) failure instanceof JSException js
                ? js.getJsStack()
                : null;
        if (guestStack != null && !guestStack.isBlank()) {
            LanlaraUI.LOGGER.error(
                    "[KUI Neon] {} source={}\n{}",
                    operation,
                    KuiLog.source(source),
                    guestStack,
                    failure);
            return;
        }
        LanlaraUI.LOGGER.error(
                "[KUI Neon] {} source={}",
                operation,
                KuiLog.source(source),
                failure);
    }

    /**
     * Replaces the quoted document UUID placeholder with the bootstrap global.
     */
    private static String prepareBootstrap(String script) {
        // Both quote styles are rewritten. For example, `const id = "__KUI_DOCUMENT_UUID__";`
        // becomes `const id = __auiDocumentUuid;`. A null script becomes an empty string.
        return script == null
                ? ""
                : script
                .replace("\"__KUI_DOCUMENT_UUID__\"", "__auiDocumentUuid")
                .replace("'__KUI_DOCUMENT_UUID__'", "__auiDocumentUuid");
    }

    private static Document currentDocument(String source) {
        var document = Document.getContextDocument();
        // Scripts run only against a non-disposed context document. Otherwise this throws, naming
        // the source.
        if (document == null || document.isDisposed()) {
            throw new IllegalStateException(
                    "Page script requires an active document: "
                            + KuiLog.source(source));
        }
        return document;
    }

    /**
     * Compare-and-swap loop: reuses a runtime only if it owns the document's current generation,
     * otherwise installs a new one atomically, releases the one it replaced and runs global.js in
     * the new one; a lost race retries.
     */
    private static NeonDocumentRuntime runtimeFor(Document document) {
        var key = document.getUuid().toString();
        while (true) {
            var existing = RUNTIMES.get(key);
            if (existing != null
                    && existing.ownsGeneration(document.getRefreshGeneration())) {
                return existing;
            }

            var created = new NeonDocumentRuntime(document);
            // With no entry, `putIfAbsent` installs the new runtime. With a stale entry, `replace`
            // succeeds only if that exact runtime is still mapped. Losing either race loops back
            // and re-reads.
            var installed = existing == null
                    ? RUNTIMES.putIfAbsent(key, created) == null
                    : RUNTIMES.replace(key, existing, created);
            if (installed) {
                if (existing != null) {
                    existing.release();
                }
                // Each runtime that the page's scripts or inline handlers use runs global.js
                // first; a failing global.js is logged and the page's code still runs.
                try {
                    // The document's UUID string is passed as the bootstrap document UUID.
                    created.evaluateBootstrap(prepareBootstrap(Loader.readGlobalJS()), key);
                } catch (RuntimeException failure) {
                    logFailure("script failed", "global.js", failure);
                }
                return created;
            }
        }
    }
}

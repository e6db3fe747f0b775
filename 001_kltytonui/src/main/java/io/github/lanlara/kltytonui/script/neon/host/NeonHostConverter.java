/*
 * Translates values between Java and the script engine and serves as the HostBridge's ContextGate.
 * Outgoing values pass through toGuest, which reuses an existing script value or lets the bridge
 * build one; wrapHostValue then swaps in the document's cached proxy. Incoming values pass through
 * fromGuest and become Java primitives or wrappers cached weakly per script identity, so one
 * script value maps to one Java object while that object is reachable. Engine work runs under the
 * document that NeonPageRuntime reports as active, whereas callbackGate pins one document. prune
 * drops cleared cache entries and close empties every cache.
 */
package io.github.lanlara.kltytonui.script.neon.host;

import dev.mooner.neonjs.HostAccess;
import dev.mooner.neonjs.NeonValue;
import dev.mooner.neonjs.interop.ContextGate;
import dev.mooner.neonjs.interop.HostBridge;
import dev.mooner.neonjs.interop.HostObject;
import dev.mooner.neonjs.runtime.JSObject;
import dev.mooner.neonjs.runtime.NotFound;
import dev.mooner.neonjs.runtime.ProxyObject;
import dev.mooner.neonjs.runtime.Realm;
import dev.mooner.neonjs.runtime.Undefined;

import io.github.lanlara.kltytonui.script.host.HideFromScript;
import io.github.lanlara.kltytonui.script.neon.NeonDocumentRuntime;
import io.github.lanlara.kltytonui.script.neon.NeonEngine;
import io.github.lanlara.kltytonui.script.neon.NeonPageRuntime;

import java.lang.ref.WeakReference;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

public final class NeonHostConverter implements ContextGate {
    private final NeonEngine engine;
    private final HostBridge bridge;
    /**
     * Callback wrappers keyed by document and script identity, held weakly so an unused one can be
     * collected and rebuilt on the next conversion.
     */
    private final Map<CallbackKey, WeakReference<NeonCallback>> callbacks = new HashMap<>();
    /**
     * Object and array wrappers, keyed by script identity alone rather than by document.
     */
    private final Map<Long, WeakReference<NeonScriptValue>> objects = new HashMap<>();
    /**
     * One token per script identity; NeonCallback.identityKey and nativeIdentity both draw from
     * here, so one function yields one token.
     */
    private final Map<Long, WeakReference<Object>> tokens = new HashMap<>();
    /**
     * Bridge-made interface implementations keyed by document, identity and target type;
     * nativeCallback scans this map to recover a proxy's document.
     */
    private final Map<InterfaceKey, WeakReference<Object>> interfaces = new HashMap<>();
    private final Map<NeonValue, WeakReference<NeonReferenceValue>> symbols = new WeakHashMap<>();

    public NeonHostConverter(NeonEngine engine, Realm realm, HostAccess access) {
        this.engine = engine;
        this.bridge = new HostBridge(realm, access, this);
    }

    /**
     * Grants full host access with no default deny list and any class lookup allowed, hiding only
     * members annotated HideFromScript.
     */
    public static HostAccess hostAccess() {
        return HostAccess.builder(HostAccess.Level.ALL)
                .defaultDenyList(false)
                .allowLookup(_ -> true)
                .filterMembers(member -> !(member instanceof AnnotatedElement annotated &&
                        annotated.isAnnotationPresent(HideFromScript.class)))
                .build();
    }

    @Override
    public <R> R enter(Supplier<? extends R> block) {
        return engine.run(NeonPageRuntime.activeDocument(), _ -> block.get());
    }

    @Override
    public <R> R enterCallback(Class<?> type, Supplier<? extends R> block) {
        return enter(block);
    }

    @Override
    public Object wrapValue(Object value) {
        return fromGuest(engine.value(value));
    }

    @Override
    public Object unwrapValue(Object value) {
        // Script-backed values go back as raw engine values and host undefined becomes engine
        // undefined; anything else answers NotFound, which makes toGuest fall back to the bridge's
        // toJS.
        if (value instanceof NeonScriptValue scriptValue) {
            return engine.raw(scriptValue.toGuestValue());
        }
        if (value instanceof NeonCallbackAdapter adapter) {
            return engine.raw(adapter.function().toGuestValue());
        }
        if (value instanceof NeonValue neonValue) return engine.raw(neonValue);
        if (value == NeonUndefined.INSTANCE) return Undefined.INSTANCE;
        return NotFound.INSTANCE;
    }

    @Override
    public Class<?> getValueClass() {
        return NeonScriptValue.class;
    }

    @Override
    public Object undefinedToHost() {
        return NeonUndefined.INSTANCE;
    }

    @Override
    public Object implementation(JSObject value, Class<?> returnType, Type genericReturnType, Supplier<?> factory) {
        // A document is required because it is part of the cache key; factory runs only on a miss
        // or after the earlier implementation was collected.
        NeonDocumentRuntime owner = NeonPageRuntime.activeDocument();
        if (owner == null) {
            throw new IllegalStateException("JavaScript interface requires a document owner");
        }
        long identity = engine.api().callMember("identity", engine.value(value)).asLong();
        InterfaceKey key = new InterfaceKey(owner, identity, returnType, genericReturnType);
        WeakReference<Object> existing = interfaces.get(key);
        Object result = existing == null ? null : existing.get();
        if (result == null) {
            result = factory.get();
            interfaces.put(key, new WeakReference<>(result));
        }
        return result;
    }

    @Override
    public Throwable rejectionToHost(Object value) {
        return engine.context().rejectionToHost(value);
    }

    @Override
    public Object normalizeGuest(Object value) {
        // Non-objects pass through unchanged; when the api's unwrap yields undefined, the object
        // is also kept as is.
        if (!(value instanceof JSObject)) return value;
        NeonValue unwrapped = engine.api().callMember("unwrap", engine.value(value));
        return unwrapped.isUndefined() ? value : engine.raw(unwrapped);
    }

    @Override
    public JSObject wrapHostValue(JSObject value, Object raw) {
        NeonDocumentRuntime owner = NeonPageRuntime.activeDocument();
        if (owner == null || owner.bindings() == null) return value;
        NeonValue existing = owner.bindings().cached(raw);
        NeonValue wrapped = existing == null
                ? owner.bindings().wrap(raw, engine.value(value))
                : existing;
        JSObject result = (JSObject) engine.raw(wrapped);
        // Only for a freshly wrapped HostObject behind a proxy: a key that the proxy target does
        // not define falls back to the host object, giving 7 when the host object has the key and
        // -1 when it does not, evaluated inside owner.run.
        if (existing == null && (Object) value instanceof HostObject &&
                (Object) result instanceof ProxyObject proxy) {
            proxy.setHostPropertyAttributesLookup(key -> owner.run(_ -> {
                int own = proxy.target.getOwnPropertyAttributes(key);
                return own >= 0 ? own : value.hasProperty(key) ? 7 : -1;
            }));
        }
        return result;
    }

    @Override
    public ContextGate callbackGate() {
        // The owner is captured here, so callbacks entered through this gate run in that document
        // even when another document is active later.
        NeonDocumentRuntime owner = NeonPageRuntime.activeDocument();
        if (owner == null) {
            throw new IllegalStateException("JavaScript callback requires a document owner");
        }
        return new ContextGate() {
            @Override
            public <R> R enter(Supplier<? extends R> block) {
                return owner.run(_ -> block.get());
            }

            @Override
            public <R> R enterCallback(Class<?> type, Supplier<? extends R> block) {
                return owner.runCallback(type, _ -> block.get());
            }

            @Override
            public Object wrapValue(Object value) {
                return NeonHostConverter.this.wrapValue(value);
            }

            @Override
            public Object unwrapValue(Object value) {
                return NeonHostConverter.this.unwrapValue(value);
            }

            @Override
            public Class<?> getValueClass() {
                return NeonHostConverter.this.getValueClass();
            }

            @Override
            public Object undefinedToHost() {
                return NeonHostConverter.this.undefinedToHost();
            }

            @Override
            public Object implementation(JSObject value, Class<?> returnType, Type genericReturnType, Supplier<?> factory) {
                return NeonHostConverter.this.implementation(value, returnType, genericReturnType, factory);
            }

            @Override
            public Throwable rejectionToHost(Object value) {
                return NeonHostConverter.this.rejectionToHost(value);
            }

            @Override
            public Object normalizeGuest(Object value) {
                return NeonHostConverter.this.normalizeGuest(value);
            }

            @Override
            public JSObject wrapHostValue(JSObject value, Object raw) {
                return NeonHostConverter.this.wrapHostValue(value, raw);
            }

            @Override
            public ContextGate callbackGate() {
                return this;
            }
        };
    }

    public NeonValue toGuest(Object value) {
        if (value instanceof NeonValue neon) return neon;
        Object unwrapped = unwrapValue(value);
        return engine.value(unwrapped == NotFound.INSTANCE ? bridge.toJS(value) : unwrapped);
    }

    public Object fromGuest(NeonValue value) {
        // Script null gives Java null, whereas undefined gives NeonUndefined, so the two stay
        // distinct on the host side.
        if (value == null || value.isNull()) return null;
        if (value.isUndefined()) return NeonUndefined.INSTANCE;
        // When normalizeGuest replaces the value, conversion starts over on the replacement.
        Object normalized = normalizeGuest(engine.raw(value));
        if (normalized != engine.raw(value)) return fromGuest(engine.value(normalized));
        if (value.isHostObject()) return value.asHostObject();
        if (value.isHostClass()) return bridge.toObject(engine.raw(value));
        if (value.isString()) return value.asString();
        if (value.isBoolean()) return value.asBoolean();
        if (value.isBigInt()) return value.asBigInteger();
        if (value.isNumber()) {
            double number = value.asDouble();
            // Integral numbers other than -0.0 become int or long when they fit exactly
            if (number == Math.rint(number) && !(number == 0D && Double.doubleToRawLongBits(number) < 0L)) {
                if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                    return (int) number;
                }
                // For example, 3.0 gives Integer 3 and 3e9 gives Long 3000000000, while 1e16
                // exceeds this bound and stays Double, as do 2.5 and -0.0.
                if (Math.abs(number) <= 9_007_199_254_740_991D) return (long) number;
            }
            return number;
        }
        // From here on, each wrapper records a document, so a document must be active; the
        // primitive results above need none.
        NeonDocumentRuntime owner = NeonPageRuntime.activeDocument();
        if (owner == null) {
            throw new IllegalStateException("JavaScript value conversion requires a document owner");
        }
        if (value.isSymbol()) {
            WeakReference<NeonReferenceValue> existing = symbols.get(value);
            NeonReferenceValue result = existing == null ? null : existing.get();
            if (result == null) {
                result = new NeonReferenceValue(owner, value);
                symbols.put(value, new WeakReference<>(result));
            }
            return result;
        }
        // Each function gets one NeonCallback per document, but token(identity) is keyed by
        // identity alone, so callbacks for one function in different documents share an identity
        // key.
        long identity = engine.api().callMember("identity", value).asLong();
        if (value.isFunction()) {
            CallbackKey key = new CallbackKey(owner, identity);
            WeakReference<NeonCallback> reference = callbacks.get(key);
            NeonCallback function = reference == null ? null : reference.get();
            if (function == null) {
                function = new NeonCallback(this, owner, value, token(identity));
                callbacks.put(key, new WeakReference<>(function));
            }
            return function;
        }
        // Checked in the order isArray, then isOpaque. Because the cache has no document in its
        // key, a wrapper keeps the document that first converted the value.
        WeakReference<NeonScriptValue> reference = objects.get(identity);
        NeonScriptValue result = reference == null ? null : reference.get();
        if (result == null) {
            result = engine.api().callMember("isArray", value).asBoolean()
                    ? new NeonScriptArray(owner, value)
                    : engine.api().callMember("isOpaque", value).asBoolean()
                    ? new NeonReferenceValue(owner, value)
                    : new NeonScriptObject(owner, value);
            objects.put(identity, new WeakReference<>(result));
        }
        return result;
    }

    public boolean isNativeCallback(Object value) {
        return value != null && Proxy.isProxyClass(value.getClass()) &&
                Proxy.getInvocationHandler(value) instanceof HostBridge.JSImplementation implementation &&
                implementation.getBridge() == bridge;
    }

    public NeonCallback nativeCallback(Object value) {
        if (!isNativeCallback(value)) return null;
        // Finds the creating document by scanning interfaces for this exact proxy instance, then
        // converts the proxy's script target under that document. A target that is not a function
        // gives null, and a proxy missing from the cache throws.
        return engine.run(NeonPageRuntime.activeDocument(), _ -> {
            HostBridge.JSImplementation implementation =
                    (HostBridge.JSImplementation) Proxy.getInvocationHandler(value);
            for (Map.Entry<InterfaceKey, WeakReference<Object>> entry : interfaces.entrySet()) {
                if (entry.getValue().get() != value) continue;
                NeonDocumentRuntime owner = entry.getKey().owner();
                return engine.run(owner, _ -> {
                    Object function = fromGuest(engine.value(implementation.getTarget()));
                    return function instanceof NeonCallback callback ? callback : null;
                });
            }
            throw new IllegalStateException("JavaScript interface has no registered document owner");
        });
    }

    public Object nativeIdentity(Object value) {
        // Non-proxies serve as their own identity; for a proxy the token of its script target is
        // returned, the same object NeonCallback.identityKey gives for that function.
        if (!isNativeCallback(value)) return value;
        HostBridge.JSImplementation implementation =
                (HostBridge.JSImplementation) Proxy.getInvocationHandler(value);
        return engine.run(NeonPageRuntime.activeDocument(), _ ->
                token(engine.api().callMember("identity", engine.value(implementation.getTarget()))
                        .asLong()));
    }

    public void installPackages() {
        // An unknown class name yields undefined in script instead of an exception.
        engine.api().putMember("loadClass",
                engine.context().createFunction("loadJavaClass", args -> {
                    try {
                        return toGuest(loadClass(args[0].asString()));
                    } catch (ClassNotFoundException _) {
                        return undefinedValue();
                    }
                }));
    }

    public NeonValue undefinedValue() {
        return engine.value(Undefined.INSTANCE);
    }

    private static Class<?> loadClass(String name) throws ClassNotFoundException {
        return HostBridge.classForName(name, NeonHostConverter.class.getClassLoader());
    }

    NeonValue classReflection(Object value) {
        // Supplies the final argument of NeonDocumentBindings.wrap: a reflection wrapper for Class
        // hosts, undefined for all others.
        return value instanceof Class<?>
                ? engine.value(bridge.wrap(value))
                : undefinedValue();
    }

    NeonValue invoke(NeonValue function, Object self, Object argument, boolean hasArgument) {
        // Requires an active document with bindings; NeonCallback reaches this from inside
        // owner.runCallback.
        return NeonPageRuntime.activeDocument().bindings().invoke(function, self, argument, hasArgument);
    }

    NeonValue invokeArgs(NeonValue function, Object self, Object[] arguments) {
        return NeonPageRuntime.activeDocument().bindings().invokeArgs(function, self, arguments);
    }

    public void prune() {
        callbacks.values().removeIf(reference -> reference.get() == null);
        objects.values().removeIf(reference -> reference.get() == null);
        tokens.values().removeIf(reference -> reference.get() == null);
        interfaces.values().removeIf(reference -> reference.get() == null);
        symbols.values().removeIf(reference -> reference.get() == null);
    }

    public void close() {
        callbacks.clear();
        objects.clear();
        tokens.clear();
        interfaces.clear();
        symbols.clear();
    }

    /**
     * Returns the same Object for an identity for as long as something still holds it.
     */
    private Object token(long identity) {
        WeakReference<Object> reference = tokens.get(identity);
        Object token = reference == null ? null : reference.get();
        if (token == null) {
            token = new Object();
            tokens.put(identity, new WeakReference<>(token));
        }
        return token;
    }

    private record CallbackKey(NeonDocumentRuntime owner, long identity) { }

    private record InterfaceKey(
            NeonDocumentRuntime owner,
            long identity,
            Class<?> returnType,
            Type genericReturnType
    ) {
    }
}

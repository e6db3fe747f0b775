// Stand-in for the neonjs engine's Proxy object, implemented over Rhino, which has no Proxy: traps
// get and set for string and index keys; everything else goes straight to the target.
package dev.mooner.neonjs.runtime;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Symbol;
import org.mozilla.javascript.SymbolScriptable;

public final class ProxyObject extends JSObject {
    public final JSObject target;
    private final Scriptable handler;
    private java.util.function.Function<Object, Integer> attributes;

    private ProxyObject(Face face, JSObject target, Scriptable handler) {
        super(face);
        this.target = target;
        this.handler = handler;
        face.proxy = this;
    }

    /**
     * new Proxy(target, handler).
     */
    public static Scriptable create(Object[] args, Scriptable scope) {
        if (args.length < 2 || !(args[0] instanceof Scriptable target) || !(args[1] instanceof Scriptable handler)) {
            throw ScriptRuntime.typeError("Proxy needs an object target and handler");
        }
        var face = target instanceof Function ? new CallableFace() : new Face();
        face.setParentScope(ScriptableObject.getTopLevelScope(scope));
        new ProxyObject(face, JSObject.of(target), handler);
        return face;
    }

    /**
     * Whether the proxy has an own key is then asked of this lookup (attributes, or -1 for none)
     * instead of the target.
     */
    public void setHostPropertyAttributesLookup(java.util.function.Function<Object, Integer> lookup) {
        this.attributes = lookup;
    }

    private static class Face extends ScriptableObject {
        ProxyObject proxy;

        private Scriptable target() {
            return proxy.target.object;
        }

        private Object trap(String name, Object... args) {
            var trap = ScriptableObject.getProperty(proxy.handler, name);
            return trap instanceof Function function
                    ? function.call(Context.getCurrentContext(), getParentScope(), proxy.handler, args)
                    : NOT_FOUND;
        }

        private Object read(Object key) {
            var result = trap("get", target(), key.toString(), this);
            if (result != NOT_FOUND) {
                return result;
            }
            return key instanceof Integer index
                    ? ScriptableObject.getProperty(target(), index)
                    : ScriptableObject.getProperty(target(), (String) key);
        }

        /**
         * No has trap is asked here, unlike a standard Proxy, which calls handler.has before
         * looking at the target.
         */
        private boolean contains(Object key) {
            if (proxy.attributes != null) {
                return proxy.attributes.apply(key) >= 0;
            }
            return key instanceof Integer index
                    ? target().has(index, target())
                    : target().has((String) key, target());
        }

        private void write(Object key, Object value) {
            if (trap("set", target(), key.toString(), value, this) != NOT_FOUND) {
                return;
            }
            if (key instanceof Integer index) {
                ScriptableObject.putProperty(target(), index, value);
            } else {
                ScriptableObject.putProperty(target(), (String) key, value);
            }
        }

        @Override
        public String getClassName() {
            return target().getClassName();
        }

        @Override
        public Scriptable getPrototype() {
            // No getPrototypeOf trap is asked here, as a standard Proxy would ask it.
            return target().getPrototype();
        }

        @Override
        public Object get(String name, Scriptable start) {
            return read(name);
        }

        @Override
        public Object get(int index, Scriptable start) {
            return read(index);
        }

        @Override
        public Object get(Symbol key, Scriptable start) {
            // Symbol keys skip the handler here, unlike a standard ECMAScript Proxy, which sends
            // them to its get trap as well.
            return ScriptableObject.getProperty(target(), key);
        }

        @Override
        public boolean has(String name, Scriptable start) {
            return contains(name);
        }

        @Override
        public boolean has(int index, Scriptable start) {
            return contains(index);
        }

        @Override
        public boolean has(Symbol key, Scriptable start) {
            return ScriptableObject.hasProperty(target(), key);
        }

        @Override
        public void put(String name, Scriptable start, Object value) {
            write(name, value);
        }

        @Override
        public void put(int index, Scriptable start, Object value) {
            write(index, value);
        }

        @Override
        public void put(Symbol key, Scriptable start, Object value) {
            ScriptableObject.putProperty(target(), key, value);
        }

        @Override
        public void delete(String name) {
            // Deletes go straight to the target, whereas a standard Proxy calls the deleteProperty
            // trap.
            target().delete(name);
        }

        @Override
        public void delete(int index) {
            target().delete(index);
        }

        @Override
        public void delete(Symbol key) {
            ((SymbolScriptable) target()).delete(key);
        }

        @Override
        public Object[] getIds() {
            // Keys come from the target without the ownKeys trap that a standard Proxy would call.
            return target().getIds();
        }
    }

    private static final class CallableFace extends Face implements Function {
        @Override
        public String getTypeOf() {
            return "function";
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Calls skip the handler's apply trap, and construct below skips the construct trap,
            // both of which a standard Proxy invokes.
            return ((Function) proxy.target.object).call(cx, scope, thisObj, args);
        }

        @Override
        public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
            return ((Function) proxy.target.object).construct(cx, scope, args);
        }
    }
}

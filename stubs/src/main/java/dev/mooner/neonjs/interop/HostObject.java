// Stand-in for the neonjs engine's HostObject, implemented over Rhino: a Java object (or a class's
// statics and constructors) seen from scripts. Own script properties come first and shadow the
// Java members: public fields, methods, bean getters and setters, and an array's length and
// elements.
package dev.mooner.neonjs.interop;

import dev.mooner.neonjs.runtime.JSObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HostObject extends JSObject {
    public final Object host;
    public final boolean hostClass;

    HostObject(HostBridge bridge, Object host, boolean hostClass) {
        super(hostClass ? new ClassFace(bridge, host) : new Face(bridge, host, false));
        this.host = host;
        this.hostClass = hostClass;
    }

    private static class Face extends ScriptableObject {
        final HostBridge bridge;
        final Object target;
        final HostBridge.Members members;
        private final Map<String, Function> functions = new HashMap<>();

        Face(HostBridge bridge, Object host, boolean statics) {
            this.bridge = bridge;
            this.target = statics ? null : host;
            this.members = bridge.members(statics ? (Class<?>) host : host.getClass(), statics);
            setParentScope(bridge.scope());
            setPrototype(ScriptableObject.getObjectPrototype(bridge.scope()));
        }

        @Override
        public String getClassName() {
            return "JavaObject";
        }

        private int length() {
            return target != null && target.getClass().isArray() ? Array.getLength(target) : -1;
        }

        @Override
        public boolean has(String name, Scriptable start) {
            return super.has(name, start) || members.has(name) || name.equals("length") && length() >= 0;
        }

        @Override
        public Object get(String name, Scriptable start) {
            if (super.has(name, start)) {
                return super.get(name, start);
            }
            try {
                var field = members.fields().get(name);
                if (field != null) {
                    return bridge.toScript(field.get(target));
                }
            } catch (IllegalAccessException failure) {
                throw Context.throwAsScriptRuntimeEx(failure);
            }
            var methods = members.methods().get(name);
            if (methods != null) {
                return functions.computeIfAbsent(name, key -> new LambdaFunction(getParentScope(), key, 0,
                        (cx, scope, self, args) -> bridge.invoke(methods, target, args)));
            }
            var getter = members.getters().get(name);
            if (getter != null) {
                return bridge.invoke(List.of(getter), target, ScriptRuntime.emptyArgs);
            }
            return name.equals("length") && length() >= 0 ? length() : NOT_FOUND;
        }

        @Override
        public void put(String name, Scriptable start, Object value) {
            var field = members.fields().get(name);
            var setters = members.setters().get(name);
            if (super.has(name, start) || field == null && setters == null) {
                super.put(name, start, value);
            } else if (field != null) {
                var java = bridge.toJava(JSObject.toRaw(value), field.getType(), field.getGenericType());
                if (java == HostBridge.MISMATCH) {
                    throw ScriptRuntime.typeError("Cannot set " + name + " to " + ScriptRuntime.toString(value));
                }
                try {
                    field.set(target, java);
                } catch (IllegalAccessException failure) {
                    throw Context.throwAsScriptRuntimeEx(failure);
                }
            } else {
                bridge.invoke(setters, target, new Object[] { value });
            }
        }

        @Override
        public boolean has(int index, Scriptable start) {
            return super.has(index, start) || index < length();
        }

        @Override
        public Object get(int index, Scriptable start) {
            return index < length() ? bridge.toScript(Array.get(target, index)) : super.get(index, start);
        }
    }

    private static final class ClassFace extends Face implements Function {
        ClassFace(HostBridge bridge, Object host) {
            super(bridge, host, true);
        }

        @Override
        public String getTypeOf() {
            return "function";
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            return construct(cx, scope, args);
        }

        @Override
        public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
            return (Scriptable) bridge.invoke(members.constructors(), null, args);
        }
    }
}

// Stand-in for the neonjs engine's HostBridge, implemented over Rhino: converts values between Java
// and scripts through the embedder's ContextGate, builds HostObjects, calls Java members with
// script arguments, and implements Java interfaces with script objects.
package dev.mooner.neonjs.interop;

import dev.mooner.neonjs.HostAccess;
import dev.mooner.neonjs.NeonException;
import dev.mooner.neonjs.runtime.JSObject;
import dev.mooner.neonjs.runtime.NotFound;
import dev.mooner.neonjs.runtime.Realm;
import dev.mooner.neonjs.runtime.Undefined;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HostBridge {
    static final Object MISMATCH = new Object();

    private final Realm realm;
    private final HostAccess access;
    private final ContextGate gate;
    private final Map<List<Object>, Members> members = new HashMap<>();

    public HostBridge(Realm realm, HostAccess access, ContextGate gate) {
        this.realm = realm;
        this.access = access;
        this.gate = gate;
    }

    /**
     * The raw script value for a Java value; objects and classes become host objects that the
     * gate may wrap.
     */
    public Object toJS(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof BigInteger) {
            return value;
        }
        if (value instanceof Character character) {
            return character.toString();
        }
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        return gate.wrapHostValue(new HostObject(this, value, value instanceof Class), value);
    }

    public Object toObject(Object raw) {
        return toJava(raw, Object.class, Object.class);
    }

    /**
     * A plain host object for value, not given to the gate: a class is seen as a java.lang.Class
     * instance, not as its statics.
     */
    public Object wrap(Object value) {
        return new HostObject(this, value, false);
    }

    public static Class<?> classForName(String name, ClassLoader loader) throws ClassNotFoundException {
        return Class.forName(name, false, loader);
    }

    Scriptable scope() {
        return realm.getGlobalObject().object;
    }

    Object toScript(Object value) {
        var guest = gate.unwrapValue(value);
        return JSObject.toRhino(guest == NotFound.INSTANCE ? toJS(value) : guest);
    }

    /**
     * The Java value of a raw script value for a parameter, field or return type, or MISMATCH.
     */
    Object toJava(Object raw, Class<?> type, Type generic) {
        var value = gate.normalizeGuest(raw);
        if (value instanceof HostObject host) {
            return type.isInstance(host.host) ? host.host : MISMATCH;
        }
        if (value == Undefined.INSTANCE && type.isInstance(gate.undefinedToHost())) {
            return gate.undefinedToHost();
        }
        if (type.isAssignableFrom(gate.getValueClass())) {
            return gate.wrapValue(raw);
        }
        if (value == null || value == Undefined.INSTANCE) {
            return type.isPrimitive() ? MISMATCH : null;
        }
        var boxed = MethodType.methodType(type).wrap().returnType();
        if (value instanceof Number number && !(value instanceof BigInteger) && Number.class.isAssignableFrom(boxed)) {
            return number(number, boxed);
        }
        if (value instanceof String text && boxed == Character.class) {
            return text.length() == 1 ? text.charAt(0) : MISMATCH;
        }
        if (boxed.isInstance(value)) {
            return value;
        }
        if (type == String.class && !(value instanceof JSObject)) {
            return ScriptRuntime.toString(value);
        }
        if (value instanceof JSObject object && type.isInterface()) {
            // The gate's own views (maps, lists, callbacks) first, else a proxy calling the script.
            var guest = gate.wrapValue(raw);
            return type.isInstance(guest) ? guest : gate.implementation(object, type, generic,
                    () -> Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                            new JSImplementation(this, object, gate.callbackGate())));
        }
        return MISMATCH;
    }

    private static Object number(Number number, Class<?> boxed) {
        if (boxed == Integer.class) return number.intValue();
        if (boxed == Long.class) return number.longValue();
        if (boxed == Float.class) return number.floatValue();
        if (boxed == Short.class) return number.shortValue();
        if (boxed == Byte.class) return number.byteValue();
        return boxed == Double.class || boxed == Number.class ? number.doubleValue() : MISMATCH;
    }

    /**
     * Calls the first of the overloads whose parameters take the script arguments; a varargs
     * method takes the rest as its last parameter.
     */
    Object invoke(List<? extends Executable> overloads, Object target, Object[] args) {
        for (var executable : overloads) {
            var java = arguments(executable, args);
            if (java == null) {
                continue;
            }
            try {
                if (executable instanceof Method method) {
                    var result = method.invoke(target, java);
                    return method.getReturnType() == void.class
                            ? org.mozilla.javascript.Undefined.instance
                            : toScript(result);
                }
                return toScript(((Constructor<?>) executable).newInstance(java));
            } catch (InvocationTargetException failure) {
                var cause = failure.getCause();
                // A script error that crossed Java goes on as the original script error.
                if (cause instanceof NeonException neon && neon.getCause() instanceof RhinoException original) {
                    throw original;
                }
                throw Context.throwAsScriptRuntimeEx(cause);
            } catch (ReflectiveOperationException failure) {
                throw Context.throwAsScriptRuntimeEx(failure);
            }
        }
        throw ScriptRuntime.typeError("No overload of " + overloads.get(0).getName()
                + " takes these " + args.length + " arguments");
    }

    private Object[] arguments(Executable executable, Object[] args) {
        var types = executable.getParameterTypes();
        var generics = executable.getGenericParameterTypes();
        int fixed = executable.isVarArgs() ? types.length - 1 : types.length;
        if (executable.isVarArgs() ? args.length < fixed : args.length != fixed) {
            return null;
        }
        var java = new Object[types.length];
        for (int i = 0; i < fixed; i++) {
            java[i] = toJava(JSObject.toRaw(args[i]), types[i], generics[i]);
            if (java[i] == MISMATCH) {
                return null;
            }
        }
        if (executable.isVarArgs()) {
            var component = types[fixed].getComponentType();
            var rest = Array.newInstance(component, args.length - fixed);
            for (int i = fixed; i < args.length; i++) {
                var value = toJava(JSObject.toRaw(args[i]), component, component);
                if (value == MISMATCH) {
                    return null;
                }
                Array.set(rest, i - fixed, value);
            }
            java[fixed] = rest;
        }
        return java;
    }

    record Members(
            Map<String, List<Method>> methods,
            Map<String, Field> fields,
            Map<String, Method> getters,
            Map<String, List<Method>> setters,
            List<Constructor<?>> constructors) {
        boolean has(String name) {
            return methods.containsKey(name) || fields.containsKey(name)
                    || getters.containsKey(name) || setters.containsKey(name);
        }
    }

    /**
     * The public members of a type that the access allows, statics or instance ones; methods are
     * taken from a public type so they can be called on hidden implementation classes.
     */
    Members members(Class<?> type, boolean statics) {
        return members.computeIfAbsent(List.of(type, statics), _ -> {
            var result = new Members(new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new ArrayList<>());
            for (var declared : type.getMethods()) {
                var method = publicMethod(type, declared);
                if (method == null || Modifier.isStatic(declared.getModifiers()) != statics || !access.allows(declared)) {
                    continue;
                }
                var name = method.getName();
                result.methods.computeIfAbsent(name, _ -> new ArrayList<>()).add(method);
                int parameters = method.getParameterCount();
                if (parameters == 0 && method.getReturnType() != void.class && name.length() > 3 && name.startsWith("get")) {
                    result.getters.putIfAbsent(bean(name, 3), method);
                } else if (parameters == 0 && method.getReturnType() == boolean.class && name.length() > 2 && name.startsWith("is")) {
                    result.getters.putIfAbsent(bean(name, 2), method);
                } else if (parameters == 1 && name.length() > 3 && name.startsWith("set")) {
                    result.setters.computeIfAbsent(bean(name, 3), _ -> new ArrayList<>()).add(method);
                }
            }
            for (var field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) == statics && access.allows(field)) {
                    result.fields.put(field.getName(), field);
                }
            }
            if (statics) {
                Arrays.stream(type.getConstructors()).filter(access::allows).forEach(result.constructors::add);
            }
            return result;
        });
    }

    private static String bean(String name, int prefix) {
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }

    private static Method publicMethod(Class<?> type, Method method) {
        if (type == null) {
            return null;
        }
        if (Modifier.isPublic(type.getModifiers()) && type.getModule().isExported(type.getPackageName())) {
            try {
                return type.getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException absent) {
                return null;
            }
        }
        for (var face : type.getInterfaces()) {
            var found = publicMethod(face, method);
            if (found != null) {
                return found;
            }
        }
        return publicMethod(type.getSuperclass(), method);
    }

    /**
     * Calls a script function (for any abstract method) or the script object's method of the
     * same name, through the gate it was made with.
     */
    public static final class JSImplementation implements InvocationHandler {
        private final HostBridge bridge;
        private final JSObject target;
        private final ContextGate gate;

        JSImplementation(HostBridge bridge, JSObject target, ContextGate gate) {
            this.bridge = bridge;
            this.target = target;
            this.gate = gate;
        }

        public HostBridge getBridge() {
            return bridge;
        }

        public Object getTarget() {
            return target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "JSImplementation@" + Integer.toHexString(System.identityHashCode(proxy));
                };
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            return gate.enterCallback(method.getReturnType(), () -> {
                var object = target.object;
                var scope = ScriptableObject.getTopLevelScope(object);
                var function = object instanceof Function callable
                        ? callable
                        : (Function) ScriptableObject.getProperty(object, method.getName());
                var scriptArgs = args == null ? ScriptRuntime.emptyArgs
                        : Arrays.stream(args).map(bridge::toScript).toArray();
                try {
                    var result = function.call(Context.getCurrentContext(), scope,
                            object instanceof Function ? scope : object, scriptArgs);
                    if (method.getReturnType() == void.class) {
                        return null;
                    }
                    var java = bridge.toJava(JSObject.toRaw(result), method.getReturnType(), method.getGenericReturnType());
                    if (java == MISMATCH) {
                        throw new ClassCastException("Script result is not a " + method.getReturnType().getName());
                    }
                    return java;
                } catch (RhinoException failure) {
                    throw NeonException.of(failure);
                }
            });
        }
    }
}

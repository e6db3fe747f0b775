// Stand-in for the neonjs engine's NeonValue, implemented over Rhino: a script value held for Java.
package dev.mooner.neonjs;

import dev.mooner.neonjs.interop.HostObject;
import dev.mooner.neonjs.runtime.JSObject;
import dev.mooner.neonjs.runtime.Undefined;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Symbol;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Objects;

public final class NeonValue {
    private final NeonContext context;
    final Object raw;

    NeonValue(NeonContext context, Object raw) {
        this.context = context;
        this.raw = raw;
    }

    public boolean isNull() {
        return raw == null;
    }

    public boolean isUndefined() {
        return raw == Undefined.INSTANCE;
    }

    public boolean isString() {
        return raw instanceof String;
    }

    public boolean isBoolean() {
        return raw instanceof Boolean;
    }

    public boolean isNumber() {
        return raw instanceof Number && !isBigInt();
    }

    public boolean isBigInt() {
        return raw instanceof BigInteger;
    }

    public boolean isSymbol() {
        return object() instanceof Symbol;
    }

    public boolean isFunction() {
        return object() instanceof Function;
    }

    public boolean isError() {
        return object() instanceof ScriptableObject error && "Error".equals(error.getClassName());
    }

    public boolean isHostObject() {
        return raw instanceof HostObject;
    }

    public boolean isHostClass() {
        return raw instanceof HostObject host && host.hostClass;
    }

    public Object asHostObject() {
        return ((HostObject) raw).host;
    }

    public boolean asBoolean() {
        return ScriptRuntime.toBoolean(JSObject.toRhino(raw));
    }

    public int asInt() {
        return context.js(() -> ScriptRuntime.toInt32(JSObject.toRhino(raw)));
    }

    public long asLong() {
        return (long) asDouble();
    }

    public double asDouble() {
        return context.js(() -> ScriptRuntime.toNumber(JSObject.toRhino(raw)));
    }

    public String asString() {
        return context.js(() -> ScriptRuntime.toString(JSObject.toRhino(raw)));
    }

    public BigInteger asBigInteger() {
        return (BigInteger) raw;
    }

    public NeonValue getMember(String name) {
        return context.js(() -> value(ScriptableObject.getProperty(object(), name)));
    }

    public boolean hasMember(String name) {
        return context.js(() -> ScriptableObject.hasProperty(object(), name));
    }

    public void putMember(String name, Object value) {
        context.js(() -> {
            ScriptableObject.putProperty(object(), name, rhino(value));
            return null;
        });
    }

    public boolean removeMember(String name) {
        return context.js(() -> ScriptableObject.deleteProperty(object(), name));
    }

    public long getArraySize() {
        return getMember("length").asLong();
    }

    public NeonValue getElement(long index) {
        return context.js(() -> value(ScriptableObject.getProperty(object(), (int) index)));
    }

    public NeonValue call(Object... args) {
        return context.js(() -> {
            var function = (Function) object();
            var scope = ScriptableObject.getTopLevelScope(function);
            return value(function.call(Context.getCurrentContext(), scope, scope, rhino(args)));
        });
    }

    public NeonValue callMember(String name, Object... args) {
        return context.js(() -> value(ScriptableObject.callMethod(
                Context.getCurrentContext(), object(), name, rhino(args))));
    }

    @Override
    public String toString() {
        return context.js(() -> object() instanceof Symbol symbol
                ? symbol.toString()
                : ScriptRuntime.toString(JSObject.toRhino(raw)));
    }

    // Objects have one handle each, so equal values are the same script value.
    @Override
    public boolean equals(Object other) {
        return other instanceof NeonValue value && Objects.equals(raw, value.raw);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(raw);
    }

    private Scriptable object() {
        return raw instanceof JSObject object ? object.object : null;
    }

    private NeonValue value(Object rhinoValue) {
        return new NeonValue(context, JSObject.toRaw(rhinoValue));
    }

    private static Object rhino(Object value) {
        return JSObject.toRhino(value instanceof NeonValue neon ? neon.raw : value);
    }

    private static Object[] rhino(Object[] values) {
        return Arrays.stream(values).map(NeonValue::rhino).toArray();
    }
}

// Stand-in for the neonjs engine's ContextGate: the embedder's hooks that the Rhino-backed
// HostBridge calls when values cross between Java and scripts.
package dev.mooner.neonjs.interop;

import dev.mooner.neonjs.runtime.JSObject;

import java.lang.reflect.Type;
import java.util.function.Supplier;

public interface ContextGate {
    <R> R enter(Supplier<? extends R> block);

    // Runs a Java call into a script-implemented interface; type is the method's return type.
    <R> R enterCallback(Class<?> type, Supplier<? extends R> block);

    // A raw script value for a Java parameter that accepts getValueClass().
    Object wrapValue(Object value);

    // The raw script value for a Java value, or NotFound.INSTANCE for the bridge's conversion.
    Object unwrapValue(Object value);

    Class<?> getValueClass();

    Object undefinedToHost();

    // The Java implementation of an interface type for a script object; factory makes a new one.
    Object implementation(JSObject value, Class<?> returnType, Type genericReturnType, Supplier<?> factory);

    Throwable rejectionToHost(Object value);

    // Maps a raw script value that stands for another (a host wrapper) to that one.
    Object normalizeGuest(Object value);

    // What scripts see for a new host object for raw.
    JSObject wrapHostValue(JSObject value, Object raw);

    // The gate that script-implemented interfaces made now use for their calls.
    ContextGate callbackGate();
}

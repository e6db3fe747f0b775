// Stand-in for the neonjs engine's JSObject, implemented over Rhino: Java's one handle for a
// script object. Raw values are null, Undefined.INSTANCE, String, Boolean, Number, BigInteger or
// such handles.
package dev.mooner.neonjs.runtime;

import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Symbol;

public class JSObject {
    private static final Object HANDLE = new Object();
    public final Scriptable object;

    protected JSObject(Scriptable object) {
        this.object = object;
        if (object instanceof ScriptableObject scriptable) {
            scriptable.associateValue(HANDLE, this);
        }
    }

    public static JSObject of(Scriptable object) {
        var handle = object instanceof ScriptableObject scriptable
                ? (JSObject) scriptable.getAssociatedValue(HANDLE)
                : null;
        return handle != null ? handle : new JSObject(object);
    }

    public static Object toRaw(Object value) {
        if (org.mozilla.javascript.Undefined.isUndefined(value) || value == Scriptable.NOT_FOUND) {
            return Undefined.INSTANCE;
        }
        if (value instanceof CharSequence text) {
            return text.toString();
        }
        return value instanceof Scriptable object ? of(object) : value;
    }

    public static Object toRhino(Object raw) {
        if (raw == Undefined.INSTANCE) {
            return org.mozilla.javascript.Undefined.instance;
        }
        return raw instanceof JSObject handle ? handle.object : raw;
    }

    /**
     * Own property attributes as 1 writable, 2 enumerable, 4 configurable, or -1 when the object
     * has no own property of that key (a String, an Integer index or a Symbol).
     */
    public int getOwnPropertyAttributes(Object key) {
        if (!(object instanceof ScriptableObject scriptable)) {
            return -1;
        }
        try {
            int rhino = key instanceof Integer index ? scriptable.getAttributes(index)
                    : key instanceof Symbol symbol ? scriptable.getAttributes(symbol)
                    : scriptable.getAttributes(key.toString());
            // Rhino's READONLY, DONTENUM and PERMANENT are the same bits, inverted.
            return 7 ^ (rhino & 7);
        } catch (EvaluatorException absent) {
            return -1;
        }
    }

    public boolean hasProperty(Object key) {
        return key instanceof Integer index ? ScriptableObject.hasProperty(object, index)
                : key instanceof Symbol symbol ? ScriptableObject.hasProperty(object, symbol)
                : ScriptableObject.hasProperty(object, key.toString());
    }
}

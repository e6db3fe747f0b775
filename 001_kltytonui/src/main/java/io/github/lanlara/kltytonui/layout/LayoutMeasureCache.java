/*
 * Memoises layout measurements in one static map, keyed by kind, element, two doubles and a
 * natural flag. NormalFlow.layout clears it at the start of each pass. Values are stored as
 * Object, so callers cast to the type they stored under that kind.
 */
package io.github.lanlara.kltytonui.layout;

import io.github.lanlara.kltytonui.init.Element;

import java.util.HashMap;
import java.util.Map;

/** Measurements kept for the current layout pass, by kind, element and inputs; each pass starts empty. */
public final class LayoutMeasureCache {
    /**
     * Record equality compares the doubles with Double.compare, so 0.0 and -0.0 are different
     * keys.
     */
    private record Key(int kind, Element element, double a, double b, boolean natural) {}

    private static final Map<Key, Object> CACHE = new HashMap<>();

    private LayoutMeasureCache() {
    }

    public static Object getObject(int kind, Element element, double a, double b, boolean natural) {
        return CACHE.get(new Key(kind, element, a, b, natural));
    }

    public static void putObject(int kind, Element element, double a, double b, boolean natural, Object value) {
        CACHE.put(new Key(kind, element, a, b, natural), value);
    }

    static void clear() {
        CACHE.clear();
    }
}

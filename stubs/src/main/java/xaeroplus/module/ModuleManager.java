// Stand-in for XaeroPlus's modules: one of each kind.
package xaeroplus.module;

import java.util.HashMap;
import java.util.Map;
import xaeroplus.module.impl.Drawing;

public final class ModuleManager {
    private static final Map<Class<?>, Object> MODULES = new HashMap<>(Map.of(Drawing.class, new Drawing()));

    public static <T> T getModule(Class<T> type) {
        return type.cast(MODULES.get(type));
    }
}

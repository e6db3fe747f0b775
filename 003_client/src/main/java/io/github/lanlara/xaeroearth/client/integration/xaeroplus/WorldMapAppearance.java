/*
 * Reads XaeroPlus's transparent world-map background setting by reflection and returns false when
 * XaeroPlus or that setting is absent. The nested Binding class links a single method handle the
 * first time transparentBackground is called. That handle chains three steps: it reads the static
 * REGISTRY, then reads that object's setting field, then calls get() on the setting. Runtime
 * exceptions and errors from the call pass through unchanged, and checked throwables are wrapped.
 */
package io.github.lanlara.xaeroearth.client.integration.xaeroplus;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;

/** Reads XaeroPlus world-map appearance settings through its public API, when XaeroPlus is installed. */
public final class WorldMapAppearance {
    private WorldMapAppearance() {}

    public static boolean transparentBackground() {
        MethodHandle getter = Binding.TRANSPARENT_BACKGROUND;
        // A null handle means linking failed or found nothing, so the setting is treated as off.
        if (getter == null) return false;
        try {
            // The (boolean) cast fixes the call type to ()boolean, and the composed handle must
            // match it exactly.
            return (boolean) getter.invokeExact();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException("Cannot read XaeroPlus world-map appearance", t);
        }
    }

    private static final class Binding {
        /**
         * Holding the handle in a nested class defers linking until the first read, and the JVM
         * runs link() only once.
         */
        private static final MethodHandle TRANSPARENT_BACKGROUND = link();

        private static MethodHandle link() {
            try {
                Class<?> settings = Class.forName("xaeroplus.settings.Settings", false,
                        WorldMapAppearance.class.getClassLoader());
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                MethodHandle registry = lookup.unreflectGetter(settings.getField("REGISTRY"));
                Field setting = settings.getField("transparentWorldmapBackgroundSetting");
                MethodHandle option = lookup.unreflectGetter(setting);
                MethodHandle get = lookup.unreflect(setting.getType().getMethod("get"));
                return MethodHandles.collectArguments(
                        MethodHandles.filterArguments(get, 0, option),
                        0,
                        registry);
            } catch (ClassNotFoundException | NoSuchFieldException ignored) {
                // A missing class or field means XaeroPlus, or this setting, is not installed, so
                // the null is returned without logging.
                return null;
            } catch (ReflectiveOperationException | LinkageError e) {
                // Since link() runs once, any other failure to link is logged a single time.
                LogUtils.getLogger()
                        .warn("Cannot link the installed XaeroPlus world-map appearance", e);
                return null;
            }
        }
    }
}

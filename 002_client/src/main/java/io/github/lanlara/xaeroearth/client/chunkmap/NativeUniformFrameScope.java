/*
 * Keeps a per-thread frame in which each uniform storage is rotated at most once. open installs
 * the frame on the current thread and refuses nesting. rotate returns true the first time a
 * storage is seen in the open frame, and always when none is open. close must run on the same
 * thread, so try-with-resources fits.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.renderer.DynamicUniformStorage;

public final class NativeUniformFrameScope implements AutoCloseable {
    private static final ThreadLocal<NativeUniformFrameScope> ACTIVE = new ThreadLocal<>();

    /**
     * Keyed by identity, so distinct storages that compare equal are still tracked separately.
     */
    private final Set<DynamicUniformStorage<?>> rotated =
            Collections.newSetFromMap(new IdentityHashMap<>());

    public static NativeUniformFrameScope open() {
        if (ACTIVE.get() != null) {
            throw new IllegalStateException("Nested map uniform frame");
        }
        NativeUniformFrameScope scope = new NativeUniformFrameScope();
        ACTIVE.set(scope);
        return scope;
    }

    public static boolean rotate(DynamicUniformStorage<?> storage) {
        NativeUniformFrameScope scope = ACTIVE.get();
        return scope == null || scope.rotated.add(storage);
    }

    @Override
    public void close() {
        if (ACTIVE.get() != this) {
            throw new IllegalStateException("Map uniform frame ownership changed");
        }
        ACTIVE.remove();
    }
}

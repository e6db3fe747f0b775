/*
 * Turns the player's activated waystones into `WAYSTONE` map marks for the dimension shown on the
 * current Xaero map, working synchronously on the calling thread. `tick` binds the reflective
 * handles once through `link`, acts on one tick in 20, and checks the map session before reading
 * the list. The marks are stored with the scope they were built for, and `forMap` returns them
 * only for that scope. Any read failure clears `access`, which turns the overlay off for good
 * because `resolved` stays set.
 */
package io.github.lanlara.xaeroearth.client.integration.waystones;

import com.mojang.logging.LogUtils;

import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;

/// Reads Waystones' server-synchronized list through reflective handles.
public final class WaystonesOverlay {
    /**
     * Package prefix for the Waystones classes that `link` and `tryActivated` load by name.
     */
    private static final String ROOT = "net.blay09.mods.waystones.";
    private static Access access;
    private static boolean resolved;
    private static int ticks;
    /**
     * The scope `visible` was built for; null means there is no current list.
     */
    private static MapScope scope;

    /**
     * `activated` comes from one of two APIs (see `tryActivated`); the other four are methods of
     * the waystone type.
     */
    private record Access(MethodHandle activated,
                          MethodHandle id,
                          MethodHandle dimension,
                          MethodHandle pos,
                          MethodHandle name) {
    }

    private static List<MapMark> visible = List.of();

    /// Rebuilds the snapshot once per second for the selected map.
    public static void tick(Minecraft minecraft) {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            reset();
            return;
        }
        if (!resolved) {
            resolved = true;
            access = link();
        }
        if (access == null) {
            return;
        }
        // Refreshes on ticks 1, 21, 41 and so on after a reset.
        if (++ticks % 20 != 1) {
            return;
        }
        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        MapScope mapped = MapScope.selected(processor);
        // Only the scope whose layer is `Integer.MAX_VALUE` on the live, writable, non-fair-play
        // map qualifies; here the map's own dimension then filters the waystones instead of being
        // compared with the level.
        if (mapped == null
                || mapped.layer() != Integer.MAX_VALUE
                || processor.getWorld() != minecraft.f_91073_
                || !processor.isCurrentMultiworldWritable()
                || processor.isConsideringNetherFairPlay()
                || processor.getMapWorld() == null) {
            reset();
            return;
        }
        ResourceKey<Level> dimension = processor.getMapWorld().getCurrentDimensionId();
        if (dimension == null) {
            reset();
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Collection<Object> active = (Collection<Object>) access.activated.invoke(minecraft.f_91074_);
            ArrayList<MapMark> result = new ArrayList<>();
            for (Object stone : active) {
                // Calls `equals` on the map dimension, so a waystone that reports a null dimension
                // is skipped instead of failing.
                if (!dimension.equals(access.dimension.invoke(stone))) {
                    continue;
                }
                BlockPos pos = (BlockPos) access.pos.invoke(stone);
                UUID id = (UUID) access.id.invoke(stone);
                if (pos == null || id == null) {
                    continue;
                }
                Object rawName = access.name.invoke(stone);
                // The name may be a `Component` or a plain `String`; any other value, including
                // null, becomes an empty name.
                String name = rawName instanceof Component component
                        ? component.getString()
                        : rawName instanceof String plain ? plain : "";
                name = name.strip();
                // Names are cut to MapMark.TEXT_LIMIT characters after trimming.
                if (name.length() > MapMark.TEXT_LIMIT) {
                    name = name.substring(0, MapMark.TEXT_LIMIT);
                }
                // Skips waystones whose coordinates lie outside the world bounds.
                if (Math.abs((long) pos.m_123341_()) > 30_000_001L
                        || Math.abs((long) pos.m_123343_()) > 30_000_001L
                        || Math.abs((long) pos.m_123342_()) > 65_534L) {
                    continue;
                }
                // The mark sits at the block centre on the two horizontal-offset axes and one unit
                // up on the middle one.
                result.add(new MapMark(id,
                        MapMark.Kind.WAYSTONE,
                        List.of(new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D)),
                        name));
            }
            // The scope is updated even when the list is unchanged, so a changed scope with the
            // same marks still matches `forMap`.
            scope = mapped;
            if (!visible.equals(result)) {
                visible = List.copyOf(result);
            }
        } catch (Throwable failure) {
            // Errors other than `LinkageError` are rethrown; other failures are logged and turn
            // the overlay off.
            if (failure instanceof Error && !(failure instanceof LinkageError)) {
                throw (Error) failure;
            }
            LogUtils.getLogger().warn(
                    "Cannot read the synchronized Waystones list; Earth Waystones overlay was stopped", failure);
            access = null;
            reset();
        }
    }

    private static Access link() {
        ClassLoader loader = WaystonesOverlay.class.getClassLoader();
        Class<?> api;
        try {
            api = Class.forName(ROOT + "api.WaystonesAPI", false, loader);
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (LinkageError failure) {
            LogUtils.getLogger().warn("Cannot load the Waystones API", failure);
            return null;
        }
        try {
            MethodHandles.Lookup publicAccess = MethodHandles.publicLookup();
            // Resolved before the waystone type so that a missing list accessor fails the whole
            // link.
            MethodHandle read = tryActivated(api, loader, publicAccess);
            Class<?> stone;
            // Tries the `Waystone` interface first and falls back to `IWaystone` when it is
            // absent.
            try {
                stone = Class.forName(ROOT + "api.Waystone", false, loader);
            } catch (ClassNotFoundException legacy) {
                stone = Class.forName(ROOT + "api.IWaystone", false, loader);
            }
            return new Access(read,
                    publicAccess.unreflect(stone.getMethod("getWaystoneUid")),
                    publicAccess.unreflect(stone.getMethod("getDimension")),
                    publicAccess.unreflect(stone.getMethod("getPos")),
                    publicAccess.unreflect(stone.getMethod("getName")));
        } catch (ReflectiveOperationException | LinkageError failure) {
            LogUtils.getLogger().warn(
                    "The installed Waystones API does not match Earth's activated-list adapter", failure);
            return null;
        }
    }

    /**
     * Prefers `WaystonesAPI.getActivatedWaystones(Player)` and falls back to
     * `PlayerWaystoneManager.getWaystones(Player)` only when that method does not exist.
     */
    private static MethodHandle tryActivated(Class<?> api,
                                             ClassLoader loader,
                                             MethodHandles.Lookup lookup) throws ReflectiveOperationException {
        try {
            return lookup.unreflect(api.getMethod("getActivatedWaystones", Player.class));
        } catch (NoSuchMethodException legacy) {
            Class<?> manager = Class.forName(ROOT + "core.PlayerWaystoneManager", false, loader);
            return lookup.unreflect(manager.getMethod("getWaystones", Player.class));
        }
    }

    /// Returns only marks loaded for the currently selected map.
    public static List<MapMark> forMap(MapScope selected) {
        return selected != null && selected.equals(scope) ? visible : List.of();
    }

    private WaystonesOverlay() {
    }

    /// Clears any previous snapshot at a lifecycle boundary.
    public static void reset() {
        // Leaves `access` and `resolved` as they are, so a reset never causes `link` to run again.
        scope = null;
        visible = List.of();
        ticks = 0;
    }
}

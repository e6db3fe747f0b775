/*
 * Keeps an immutable list of FTB Chunks claim owners and colours for the chunks near the player
 * and near the world-map camera, tagged with the map scope it was built for. `tick` runs on the
 * client thread. It binds the reflective handles once through `link`, acts on one tick in 40,
 * checks that the current Xaero map session matches the live level and dimension, and hands one
 * scan at a time to a background worker (guarded by `IN_FLIGHT`). The worker reads loaded regions
 * while holding the cache's lock object, resolves team colours and publishes a sorted `Snapshot`.
 * `reset` bumps `GENERATION` so that scans started earlier discard their results, and `forMap`
 * returns claims only for the exact scope they were computed for.
 */
package io.github.lanlara.xaeroearth.client.integration.ftb;

import com.mojang.logging.LogUtils;

import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;

import java.awt.Color;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;

/// Reads FTB Chunks' synchronized client cache through reflective handles.
public final class FtbClaimsOverlay {
    /**
     * Package prefix for the FTB Chunks client map classes that `link` loads by name.
     */
    private static final String MAP = "dev.ftb.mods.ftbchunks.client.map.";
    private static final String XZ = "dev.ftb.mods.ftblibrary.math.XZ";
    /**
     * Half-width, in chunks, of each square that is kept: 12 gives a 25 by 25 chunk square around
     * the player and another around the camera focus.
     */
    private static final int RADIUS = 12;

    /// One loaded FTB Chunks area after its team color has been resolved.
    public record Claim(int x, int z, UUID owner, int rgb) {
    }

    /**
     * Handles bound once by `link`; `tick` copies the reference into the worker job, so clearing
     * `access` later does not affect a job that is already running.
     */
    private record Access(MethodHandle current,
                          MethodHandle manager,
                          MethodHandle lock,
                          MethodHandle regions,
                          MethodHandle regionPos,
                          MethodHandle x,
                          MethodHandle z,
                          MethodHandle loaded,
                          MethodHandle chunk,
                          MethodHandle xz,
                          MethodHandle team,
                          MethodHandle id,
                          MethodHandle coloredName) {
    }

    /**
     * A null scope with an empty list means nothing is published; `forMap` never matches it
     * because it rejects a null selection and the equality check against a null scope fails.
     */
    private record Snapshot(MapScope scope, List<Claim> claims) {
    }

    /**
     * A single thread runs the scans one after another, and the daemon flag keeps it from holding
     * the JVM open.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Earth FTB claims");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set by `tick` before a job is submitted and cleared in the job's finally block, so at most
     * one scan is queued or running at a time.
     */
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean();
    /**
     * Each job captures this value as its ticket and gives up at any check where it has changed,
     * which happens only in `reset`.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    private static Access access;
    /**
     * Never cleared by `reset`, so `link` is attempted at most once; a null `access` after that
     * keeps the overlay off.
     */
    private static boolean resolved;
    private static int ticks;
    /**
     * Volatile because the worker writes it and `forMap` reads it from other threads; every write
     * replaces the whole record, so scope and claims always change together.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, List.of());

    /// Refreshes a small bounded area around the player and camera center.
    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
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
        // `reset` sets the counter to 0, so the first tick afterwards refreshes (1 % 40 == 1),
        // followed by ticks 41, 81 and so on.
        if (++ticks % 40 != 1) {
            return;
        }
        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        MapScope selected = MapScope.selected(processor);
        // Publishes only when the layer is `Integer.MAX_VALUE`, the processor's world is the live
        // level, the multiworld is writable, nether fair play is not being considered, and the map
        // shows the player's dimension; in any other state the snapshot is cleared.
        if (selected == null || selected.layer() != Integer.MAX_VALUE
                || processor.getWorld() != mc.level
                || !processor.isCurrentMultiworldWritable()
                || processor.isConsideringNetherFairPlay()
                || processor.getMapWorld() == null
                || !mc.level.dimension().equals(processor.getMapWorld().getCurrentDimensionId())) {
            reset();
            return;
        }
        if (!IN_FLIGHT.compareAndSet(false, true)) {
            return;
        }
        // `floorDiv` turns block coordinates into chunk coordinates correctly for negative values:
        // block -1 gives chunk -1, whereas `/` would give 0.
        int playerX = Math.floorDiv(mc.player.blockPosition().getX(), 16);
        int playerZ = Math.floorDiv(mc.player.blockPosition().getZ(), 16);
        int focusX = playerX;
        int focusZ = playerZ;
        // When the world map for this processor is open, its camera centre becomes the second
        // focus; otherwise both foci are the player's chunk.
        if (ClientScreen.screen(mc) instanceof GuiMap map && map.getMapProcessor() == processor) {
            GuiMapAccess camera = (GuiMapAccess) map;
            focusX = (int) Math.floor(camera.earth$cameraX() / 16.0D);
            focusZ = (int) Math.floor(camera.earth$cameraZ() / 16.0D);
        }
        // Copies into locals because the lambda needs effectively final values and the client
        // thread may later null `access`.
        Access currentAccess = access;
        long ticket = GENERATION.get();
        int fx = focusX;
        int fz = focusZ;
        WORKER.execute(() -> {
            try {
                // Drops the job if a reset happened while it waited in the queue.
                if (ticket != GENERATION.get()) {
                    return;
                }
                // `getCurrent` may return an `Optional` or the object itself, and `unwrap` accepts
                // both.
                Object dimension = unwrap(currentAccess.current.invoke());
                if (dimension == null) {
                    if (ticket == GENERATION.get()) {
                        snapshot = new Snapshot(null, List.of());
                    }
                    return;
                }
                ArrayList<Claim> visible = new ArrayList<>();
                HashMap<UUID, Integer> teamColors = new HashMap<>();
                // The lock object is read from the manager's `lock` field, and regions are
                // iterated while holding it; the generation is checked again after acquiring it
                // because waiting for the lock can take time.
                Object lock = currentAccess.lock.invoke(currentAccess.manager.invoke(dimension));
                synchronized (lock) {
                    if (ticket != GENERATION.get()) {
                        return;
                    }
                    for (Object region : (Collection<?>) currentAccess.regions.invoke(dimension)) {
                        if (!(boolean) currentAccess.loaded.invoke(region)) {
                            continue;
                        }
                        Object pos = currentAccess.regionPos.invoke(region);
                        // A region spans 32 by 32 chunks, so region -1 gives `minX` -32 and covers
                        // chunks -32 to -1.
                        int minX = (int) currentAccess.x.invoke(pos) * 32;
                        int minZ = (int) currentAccess.z.invoke(pos) * 32;
                        // Skips a whole region when its square cannot overlap the area around
                        // either focus, before any per-chunk lookups.
                        if (!intersects(minX, minZ, fx, fz) && !intersects(minX, minZ, playerX, playerZ)) {
                            continue;
                        }
                        for (int z = 0; z < 32; z++) {
                            for (int x = 0; x < 32; x++) {
                                int cx = minX + x;
                                int cz = minZ + z;
                                if (!near(cx, cz, fx, fz) && !near(cx, cz, playerX, playerZ)) {
                                    continue;
                                }
                                // Chunks are addressed by their local offset inside the region, 0
                                // to 31 on each axis, wrapped in a new XZ.
                                Object chunk = currentAccess.chunk.invoke(region, currentAccess.xz.invoke(x, z));
                                if (chunk == null) {
                                    continue;
                                }
                                Object team = unwrap(currentAccess.team.invoke(chunk));
                                if (team == null) {
                                    continue;
                                }
                                UUID owner = (UUID) currentAccess.id.invoke(team);
                                if (owner == null) {
                                    continue;
                                }
                                // Colours are cached per team for this scan only, so a colour
                                // change shows up on the next refresh.
                                Integer rgb = teamColors.get(owner);
                                if (rgb == null) {
                                    Component name = (Component) currentAccess.coloredName.invoke(team);
                                    TextColor color = name == null ? null : name.getStyle().getColor();
                                    // Uses the colour of the team's styled name. Without one, the
                                    // hue comes from the low 16 bits of the UUID hash (0x8000
                                    // gives hue 0.5) at fixed saturation and brightness, and the
                                    // mask keeps 24-bit RGB without alpha.
                                    rgb = color == null
                                            ? Color.HSBtoRGB((owner.hashCode() & 0xffff) / 65536.0F, 0.63F, 0.88F) & 0xffffff
                                            : color.getValue() & 0xffffff;
                                    teamColors.put(owner, rgb);
                                }
                                visible.add(new Claim(cx, cz, owner, rgb));
                            }
                        }
                    }
                }
                if (ticket != GENERATION.get()) {
                    return;
                }
                // Sorting by z, then x, makes the order independent of region iteration order, so
                // the equality check below sees unchanged claims as equal.
                visible.sort(Comparator.comparingInt(Claim::z).thenComparingInt(Claim::x));
                Snapshot previous = snapshot;
                // Keeps the previous list instance when the contents are unchanged.
                List<Claim> nextClaims = previous.claims().equals(visible)
                        ? previous.claims()
                        : List.copyOf(visible);
                // The scope recorded is the one checked in `tick` when the job was submitted, not
                // one read at completion.
                snapshot = new Snapshot(selected, nextClaims);
            } catch (Throwable failure) {
                // Errors other than `LinkageError` are rethrown; everything else is logged and
                // turns the overlay off.
                if (failure instanceof Error && !(failure instanceof LinkageError)) {
                    throw (Error) failure;
                }
                LogUtils.getLogger().warn(
                        "Cannot read FTB Chunks client claims; Earth FTB overlay was stopped", failure);
                // `access` and `ticks` are client-thread state, so the shutdown runs there, and
                // its `reset` invalidates any remaining job.
                Minecraft.getInstance().execute(() -> {
                    access = null;
                    reset();
                });
            } finally {
                // Runs on every path, including the early returns, so a later tick can submit
                // again.
                IN_FLIGHT.set(false);
            }
        });
    }

    /**
     * Returns null silently when FTB Chunks is absent, and with a warning when its classes or
     * members do not match the expected shape.
     */
    private static Access link() {
        ClassLoader loader = FtbClaimsOverlay.class.getClassLoader();
        Class<?> dimension;
        try {
            dimension = Class.forName(MAP + "MapDimension", false, loader);
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (LinkageError failure) {
            LogUtils.getLogger().warn("Cannot load the FTB Chunks client map", failure);
            return null;
        }
        try {
            MethodHandles.Lookup access = MethodHandles.publicLookup();
            // `getter` accepts either an accessor method or a public field, so both shapes of the
            // manager and XZ are handled.
            MethodHandle manager = getter(access, dimension, "getManager", "manager");
            Class<?> region = Class.forName(MAP + "MapRegion", false, loader);
            Class<?> chunk = Class.forName(MAP + "MapChunk", false, loader);
            Class<?> xz = Class.forName(XZ, false, loader);
            Method team = chunk.getMethod("getTeam");
            // When `getTeam` returns `Optional`, the element type is not available, so the team
            // class is loaded from the FTB Teams API instead.
            Class<?> teamType = team.getReturnType() != Optional.class
                    ? team.getReturnType()
                    : Class.forName("dev.ftb.mods.ftbteams.api.Team", false, loader);
            return new Access(access.unreflect(dimension.getMethod("getCurrent")),
                    manager,
                    access.unreflectGetter(manager.type().returnType().getField("lock")),
                    access.unreflect(dimension.getMethod("getLoadedRegions")),
                    access.unreflectGetter(region.getField("pos")),
                    getter(access, xz, "x", "x"),
                    getter(access, xz, "z", "z"),
                    access.unreflect(region.getMethod("isDataLoaded")),
                    access.unreflect(region.getMethod("getMapChunk", xz)),
                    access.unreflectConstructor(xz.getConstructor(int.class, int.class)),
                    access.unreflect(team),
                    access.unreflect(teamType.getMethod("getId")),
                    access.unreflect(teamType.getMethod("getColoredName")));
        } catch (ReflectiveOperationException | LinkageError failure) {
            LogUtils.getLogger().warn(
                    "The installed FTB Chunks client cache does not match Earth's claim adapter", failure);
            return null;
        }
    }

    /**
     * Prefers a public no-argument method and falls back to a public field only when that method
     * does not exist.
     */
    private static MethodHandle getter(MethodHandles.Lookup lookup,
                                       Class<?> type,
                                       String method,
                                       String field) throws ReflectiveOperationException {
        try {
            return lookup.unreflect(type.getMethod(method));
        } catch (NoSuchMethodException legacy) {
            return lookup.unreflectGetter(type.getField(field));
        }
    }

    /**
     * Square (Chebyshev) test: chunk 12 is near focus 0, and chunk 13 is not.
     */
    private static boolean near(int x, int z, int ox, int oz) {
        return Math.abs(x - ox) <= RADIUS && Math.abs(z - oz) <= RADIUS;
    }

    /**
     * Interval overlap of the region's span `minX`..`minX`+31 with the focus range [x-12, x+12].
     * For focus 40 and region 0, 0 <= 52 and 31 >= 28, so the region is kept.
     */
    private static boolean intersects(int minX, int minZ, int x, int z) {
        return minX <= x + RADIUS
                && minX + 31 >= x - RADIUS
                && minZ <= z + RADIUS
                && minZ + 31 >= z - RADIUS;
    }

    private static Object unwrap(Object value) {
        return value instanceof Optional<?> optional ? optional.orElse(null) : value;
    }

    /// Returns only claims computed for the currently selected map and layer.
    public static List<Claim> forMap(MapScope selected) {
        // Reads the volatile field once so that the scope compared and the claims returned come
        // from the same snapshot.
        Snapshot current = snapshot;
        return selected != null && selected.equals(current.scope()) ? current.claims() : List.of();
    }

    private FtbClaimsOverlay() {
    }

    /// Clears cached claims for a new session.
    public static void reset() {
        // Incrementing first means any queued or running scan fails its next ticket check.
        GENERATION.incrementAndGet();
        snapshot = new Snapshot(null, List.of());
        ticks = 0;
    }
}

/*
 * Reads chunk claims from the FTB Chunks client map cache through method handles resolved once by
 * reflection, and publishes them as an immutable snapshot for map rendering. tick runs on the
 * client thread: every 40 ticks, when the selected map scope matches the live world, it hands one
 * scan to a single worker thread. GENERATION acts as a ticket: reset bumps it, so a scan started
 * earlier drops its result. forMap returns claims only for the scope stored with the snapshot. A
 * failed scan sets access to null, and since resolved is never cleared, link is not retried.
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

public final class FtbClaimsOverlay {
    /**
     * Package prefix that link joins with the class names MapDimension, MapRegion and MapChunk.
     */
    private static final String MAP = "dev.ftb.mods.ftbchunks.client.map.";
    private static final String XZ = "dev.ftb.mods.ftblibrary.math.XZ";
    /**
     * Half-width, in chunks, of the square scanned around each centre; 12 gives a 25×25 chunk
     * square.
     */
    private static final int RADIUS = 12;
    /**
     * One thread, so scans never overlap; daemon, so it does not keep the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Earth FTB claims");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set by tick before submitting and cleared in the worker's finally, so a new scan is only
     * submitted after the previous one ends.
     */
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean();
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * access, resolved and ticks are written on the client thread; the worker's failure path posts
     * its write back through Minecraft.execute.
     */
    private static Access access;
    private static boolean resolved;
    private static int ticks;
    /**
     * Volatile because the worker writes it and forMap reads it on another thread.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, List.of());

    public static void tick(Minecraft client) {
        // With f_91074_ or f_91073_ missing there is nothing to scan, so any published claims are
        // dropped.
        if (client.f_91074_ == null || client.f_91073_ == null) {
            reset();
            return;
        }

        // A null result from link is remembered too, so an absent mod is probed only once.
        if (!resolved) {
            resolved = true;
            access = link();
        }
        // ticks goes 1, 2, 3…; scans run on ticks 1, 41, 81…, and because reset sets ticks to 0,
        // the first tick after a reset scans at once.
        if (access == null || ++ticks % 40 != 1) return;
        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        MapScope scope = MapScope.selected(processor);
        // Any mismatch between the selected scope and the live world clears the snapshot and bumps
        // the generation, so a pending scan is dropped.
        if (scope == null || scope.layer() != Integer.MAX_VALUE
                || processor.getWorld() != client.f_91073_
                || !processor.isCurrentMultiworldWritable()
                || processor.isConsideringNetherFairPlay()
                || processor.getMapWorld() == null
                || !client.f_91073_.m_46472_().equals(processor.getMapWorld().getCurrentDimensionId())) {
            reset();
            return;
        }

        // Claims the in-flight slot; if a scan is still running, this tick is skipped, not queued.
        if (!IN_FLIGHT.compareAndSet(false, true)) return;
        // floorDiv turns block coordinates into chunk coordinates rounding down: block -1 gives
        // chunk -1, where plain division would give 0.
        int playerX = Math.floorDiv(client.f_91074_.m_142538_().m_123341_(), 16);
        int playerZ = Math.floorDiv(client.f_91074_.m_142538_().m_123343_(), 16);
        int centreX = playerX;
        int centreZ = playerZ;
        // With this processor's world map screen open, the scan centres on its camera; the area
        // around playerX/playerZ is still scanned as well. Camera x -0.5 gives floor(-0.5/16) =
        // -1.
        if (ClientScreen.screen(client) instanceof GuiMap map && map.getMapProcessor() == processor) {
            GuiMapAccess camera = (GuiMapAccess) map;
            centreX = (int) Math.floor(camera.earth$cameraX() / 16.0D);
            centreZ = (int) Math.floor(camera.earth$cameraZ() / 16.0D);
        }

        // Effectively final copies for the worker; holding access locally keeps a later null write
        // from affecting a running scan.
        Access current = access;
        long ticket = GENERATION.get();
        int cameraX = centreX;
        int cameraZ = centreZ;
        WORKER.execute(() -> {
            try {
                if (ticket != GENERATION.get()) return;
                // getCurrent may return an Optional or the dimension itself; unwrap accepts both.
                Object dimension = unwrap(current.current.invoke());
                if (dimension == null) {
                    if (ticket == GENERATION.get()) snapshot = new Snapshot(null, List.of());
                    return;
                }

                ArrayList<Claim> claims = new ArrayList<>();
                HashMap<UUID, Integer> colours = new HashMap<>();
                // The region collection and its chunks are walked while holding the monitor of the
                // manager's lock field.
                Object lock = current.lock.invoke(current.manager.invoke(dimension));
                synchronized (lock) {
                    if (ticket != GENERATION.get()) return;
                    for (Object region : (Collection<?>) current.regions.invoke(dimension)) {
                        if (!(boolean) current.loaded.invoke(region)) continue;
                        Object position = current.regionPos.invoke(region);
                        // Region coordinates times 32 give the region's first chunk: region (-1,
                        // 2) covers chunks x -32..-1, z 64..95.
                        int regionX = (int) current.x.invoke(position) * 32;
                        int regionZ = (int) current.z.invoke(position) * 32;
                        // Skips regions whose 32×32 chunk square misses both scan squares.
                        if (!intersects(regionX, regionZ, cameraX, cameraZ)
                                && !intersects(regionX, regionZ, playerX, playerZ)) continue;

                        for (int localZ = 0; localZ < 32; localZ++) {
                            for (int localX = 0; localX < 32; localX++) {
                                int cx = regionX + localX;
                                int cz = regionZ + localZ;
                                // Each chunk is visited once, so a chunk inside both the camera
                                // and player squares is added only once.
                                if (!near(cx, cz, cameraX, cameraZ) && !near(cx, cz, playerX, playerZ)) continue;
                                // getMapChunk takes an XZ of the offsets 0..31 inside the region,
                                // not world chunk coordinates.
                                Object chunk = current.chunk.invoke(region, current.xz.invoke(localX, localZ));
                                if (chunk == null) continue;
                                Object team = unwrap(current.team.invoke(chunk));
                                if (team == null) continue;
                                UUID id = (UUID) current.id.invoke(team);
                                if (id == null) continue;
                                // Colours are cached per team for this scan, so getColoredName is
                                // called once per team.
                                Integer rgb = colours.get(id);
                                if (rgb == null) {
                                    Component name = (Component) current.coloredName.invoke(team);
                                    // Uses the colour of the team name's style; without one, the
                                    // hue comes from the low 16 bits of the id's hash (0x8000
                                    // gives hue 0.5) at fixed saturation and brightness. The &
                                    // 0xFFFFFF drops the alpha byte.
                                    TextColor colour = name == null ? null : name.m_7383_().m_131135_();
                                    rgb = colour == null
                                            ? Color.HSBtoRGB((id.hashCode() & 0xFFFF) / 65536.0f, 0.63f, 0.88f) & 0xFFFFFF
                                            : colour.m_131265_() & 0xFFFFFF;
                                    colours.put(id, rgb);
                                }
                                claims.add(new Claim(cx, cz, id, rgb));
                            }
                        }
                    }
                }
                // A reset during the walk voids this result.
                if (ticket != GENERATION.get()) return;
                // Sorting by z then x gives a fixed order, so two scans of the same claims compare
                // equal.
                claims.sort(Comparator.comparingInt(Claim::z).thenComparingInt(Claim::x));
                Snapshot loaded = snapshot;
                // An unchanged list keeps the published instance; otherwise an immutable copy is
                // stored.
                List<Claim> result = loaded.claims().equals(claims) ? loaded.claims() : List.copyOf(claims);
                snapshot = new Snapshot(scope, result);
            } catch (Throwable failure) {
                // Errors other than LinkageError are rethrown; everything else, including failures
                // of the handle calls, stops the overlay through the client thread.
                if (failure instanceof Error error && !(error instanceof LinkageError)) throw error;
                LogUtils.getLogger().warn("Cannot read FTB Chunks client claims; Earth FTB overlay was stopped", failure);
                Minecraft.m_91087_().execute(() -> {
                    access = null;
                    reset();
                });
            } finally {
                // Runs on every exit, including the early returns, so the next tick can submit
                // again.
                IN_FLIGHT.set(false);
            }
        });
    }

    /**
     * Returns null silently when MapDimension is absent and with a warning on any other mismatch.
     * publicLookup reaches only public members.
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
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle manager = getter(lookup, dimension, "getManager", "manager");
            Class<?> region = Class.forName(MAP + "MapRegion", false, loader);
            Class<?> chunk = Class.forName(MAP + "MapChunk", false, loader);
            Class<?> xz = Class.forName(XZ, false, loader);
            // getTeam may return the team or an Optional; for the Optional case the team type
            // comes from the FTB Teams API class.
            Method teamMethod = chunk.getMethod("getTeam");
            Class<?> teamClass = teamMethod.getReturnType() != Optional.class
                    ? teamMethod.getReturnType()
                    : Class.forName("dev.ftb.mods.ftbteams.api.Team", false, loader);
            return new Access(
                    lookup.unreflect(dimension.getMethod("getCurrent")),
                    manager,
                    lookup.unreflectGetter(manager.type().returnType().getField("lock")),
                    lookup.unreflect(dimension.getMethod("getLoadedRegions")),
                    lookup.unreflectGetter(region.getField("pos")),
                    getter(lookup, xz, "x", "x"),
                    getter(lookup, xz, "z", "z"),
                    lookup.unreflect(region.getMethod("isDataLoaded")),
                    lookup.unreflect(region.getMethod("getMapChunk", xz)),
                    lookup.unreflectConstructor(xz.getConstructor(int.class, int.class)),
                    lookup.unreflect(teamMethod),
                    lookup.unreflect(teamClass.getMethod("getId")),
                    lookup.unreflect(teamClass.getMethod("getColoredName")));
        } catch (ReflectiveOperationException | LinkageError failure) {
            LogUtils.getLogger().warn("The installed FTB Chunks client cache does not match Earth's claim adapter", failure);
            return null;
        }
    }

    /**
     * Prefers a public accessor method and falls back to a public field, e.g. x() or the field x
     * on XZ.
     */
    private static MethodHandle getter(MethodHandles.Lookup lookup, Class<?> type, String method, String field) throws ReflectiveOperationException {
        try {
            return lookup.unreflect(type.getMethod(method));
        } catch (NoSuchMethodException legacy) {
            return lookup.unreflectGetter(type.getField(field));
        }
    }

    /**
     * Square test: with centre (0, 0), chunk (12, -12) is near and (13, 0) is not.
     */
    private static boolean near(int x, int z, int centreX, int centreZ) {
        return Math.abs(x - centreX) <= RADIUS && Math.abs(z - centreZ) <= RADIUS;
    }

    /**
     * Overlap of the region's chunks regionX..regionX+31 with centre ± RADIUS: centre x 40 spans
     * 28..52, which a region starting at 0 overlaps.
     */
    private static boolean intersects(int regionX, int regionZ, int centreX, int centreZ) {
        return regionX <= centreX + RADIUS && regionX + 31 >= centreX - RADIUS
                && regionZ <= centreZ + RADIUS && regionZ + 31 >= centreZ - RADIUS;
    }

    /**
     * An empty Optional becomes null; any other value passes through.
     */
    private static Object unwrap(Object value) {
        return value instanceof Optional<?> optional ? optional.orElse(null) : value;
    }

    public static List<Claim> forMap(MapScope scope) {
        // Reads the volatile once so scope and claims come from the same snapshot.
        Snapshot view = snapshot;
        return scope != null && scope.equals(view.scope()) ? view.claims() : List.of();
    }

    public static void reset() {
        // Bumped first so a running scan discards its result; ticks 0 makes the next tick scan.
        GENERATION.incrementAndGet();
        snapshot = new Snapshot(null, List.of());
        ticks = 0;
    }

    private FtbClaimsOverlay() {
    }

    /**
     * Chunk coordinates, owning team id and a 24-bit RGB colour.
     */
    public record Claim(int x, int z, UUID owner, int rgb) {
    }

    private record Access(
            MethodHandle current,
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
     * A null scope means nothing is published; forMap then returns an empty list.
     */
    private record Snapshot(MapScope scope, List<Claim> claims) {
    }
}

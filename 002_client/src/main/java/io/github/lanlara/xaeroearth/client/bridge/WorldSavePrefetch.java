/*
 * Each tick, when background world-save loading is on in a singleplayer game and the map loader is
 * idle, asks Xaero's map to load at most one unloaded surface region from the world save. It
 * checks the 5x5 region grid around the player first, nearest first, and then walks the
 * dimension's detected world-save regions, up to 24 per tick. After a full pass it waits 30
 * seconds before starting again. The set of visited regions and both iteration cursors last across
 * ticks. Any failed precondition, or a change of processor, world, dimension or multiworld, clears
 * them.
 */
package io.github.lanlara.xaeroearth.client.bridge;

import io.github.lanlara.xaeroearth.client.EarthPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.file.MapSaveLoad;
import xaero.map.file.RegionDetection;
import xaero.map.region.MapRegion;
import xaero.map.world.MapDimension;
import xaero.map.world.MapWorld;

public final class WorldSavePrefetch {
    private static final List<Offset> NEAR_FIRST = offsets();
    /**
     * 0.45 seconds in nanoseconds between attempts.
     */
    private static final long COOLDOWN = 450_000_000L;
    /**
     * 30 seconds in nanoseconds between full passes over the detected regions.
     */
    private static final long RESCAN = 30_000_000_000L;

    /**
     * Packed keys of regions already handled in this scope, whether they were requested or already
     * loaded, so each one is requested at most once until the scope changes.
     */
    private final Set<Long> visited = new HashSet<>();
    private Scope scope;
    private Iterator<RegionDetection> remaining;
    private int nearX;
    private int nearZ;
    /**
     * Position in NEAR_FIRST; the near pass resumes from here on the next attempt.
     */
    private int next;
    private long retryAt;
    private long rescanAt;

    public void tick(Minecraft minecraft) {
        if (!EarthPreferences.BACKGROUND_WORLD_SAVE.get() || minecraft.level == null
                || minecraft.player == null || minecraft.getSingleplayerServer() == null) {
            reset();
            return;
        }

        long now = System.nanoTime();
        // The subtraction keeps the comparison correct if nanoTime wraps; zero means no cooldown
        // is pending.
        if (retryAt != 0L && now - retryAt < 0L) {
            return;
        }
        retryAt = now + COOLDOWN;

        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        if (processor == null) {
            reset();
            return;
        }

        synchronized (processor.renderThreadPauseSync) {
            // Only cave layer Integer.MAX_VALUE passes, the same layer request asks for, so only
            // the surface map is prefetched.
            if (!processor.isMapWorldUsable() || processor.isRenderingPaused()
                    || processor.isWaitingForWorldUpdate() || processor.isCurrentMapLocked()
                    || processor.getWorld() != minecraft.level
                    || processor.isConsideringNetherFairPlay()
                    || !processor.isCurrentMultiworldWritable()
                    || processor.getCurrentCaveLayer() != Integer.MAX_VALUE) {
                reset();
                return;
            }
            MapWorld mapWorld = processor.getMapWorld();
            if (mapWorld == null || !minecraft.level.dimension().equals(mapWorld.getCurrentDimensionId())) {
                reset();
                return;
            }
            MapDimension dimension = mapWorld.getCurrentDimension();
            if (dimension == null || !dimension.isUsingWorldSave()) {
                reset();
                return;
            }

            MapSaveLoad load = processor.getMapSaveLoad();
            // While the loader is busy this returns without reset, so progress is kept and resumes
            // after the cooldown.
            if (!load.isRegionDetectionComplete() || load.loadingFiles
                    || load.getSizeOfToLoad() != 0 || load.getSizeOfToLoadBranchCache() != 0) {
                return;
            }

            BlockPos player = minecraft.player.blockPosition();
            // Regions are 512 blocks square; floorDiv maps x = -1 to region -1 rather than 0.
            int regionX = Math.floorDiv(player.getX(), 512);
            int regionZ = Math.floorDiv(player.getZ(), 512);
            Scope active = new Scope(processor, processor.getCurrentWorldId(), processor.getCurrentDimId(),
                    processor.getCurrentMWId());
            if (!active.equals(scope)) {
                scope = active;
                remaining = null;
                visited.clear();
                rescanAt = 0L;
                next = 0;
            }
            // Entering another region restarts only the near pass, and visited regions are still
            // skipped.
            if (nearX != regionX || nearZ != regionZ) {
                nearX = regionX;
                nearZ = regionZ;
                next = 0;
            }

            // Regions around the player first, then every detected region of the world save.
            while (next < NEAR_FIRST.size()) {
                Offset offset = NEAR_FIRST.get(next++);
                int x = regionX + offset.x();
                int z = regionZ + offset.z();
                // Returning after one request limits the work to a single load per tick.
                if (dimension.getWorldSaveRegionDetection(x, z) != null && request(processor, load, x, z)) {
                    return;
                }
            }

            if (remaining == null) {
                // After a finished pass, no fresh iterator is taken until rescanAt.
                if (rescanAt != 0L && now - rescanAt < 0L) {
                    return;
                }
                remaining = dimension.getLinkedWorldSaveDetectedRegions().iterator();
            }
            // The iterator is kept across ticks, and each tick inspects at most 24 entries.
            for (int checked = 0; checked < 24; checked++) {
                if (!remaining.hasNext()) {
                    remaining = null;
                    rescanAt = now + RESCAN;
                    return;
                }
                RegionDetection detection = remaining.next();
                if (detection != null && request(processor, load, detection.getRegionX(), detection.getRegionZ())) {
                    return;
                }
            }
        }
    }

    private boolean request(MapProcessor processor, MapSaveLoad load, int x, int z) {
        // Packs both region coordinates into one key.
        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        if (visited.contains(key)) {
            return false;
        }
        MapRegion region = processor.getLeafMapRegion(Integer.MAX_VALUE, x, z, true);
        // A missing region is not marked visited, so it is tried again later.
        if (region == null) {
            return false;
        }
        visited.add(key);
        // Already-loaded regions count as handled but do not end the tick, so the scan goes on.
        if (region.isLoaded()) {
            return false;
        }
        load.requestLoad(region, "Earth surface prefetch", false);
        return true;
    }

    /**
     * Also clears retryAt, so the next allowed tick runs at once; nearX and nearZ are kept.
     */
    public void reset() {
        scope = null;
        remaining = null;
        visited.clear();
        next = 0;
        rescanAt = 0L;
        retryAt = 0L;
    }

    private static List<Offset> offsets() {
        var result = new ArrayList<Offset>();
        for (int z = -2; z <= 2; z++) {
            for (int x = -2; x <= 2; x++) {
                result.add(new Offset(x, z));
            }
        }
        // List.sort is stable, so equal distances keep row order: (0,0), then (0,-1), (-1,0),
        // (1,0), (0,1).
        result.sort(Comparator.comparingInt(offset -> offset.x() * offset.x() + offset.z() * offset.z()));
        return List.copyOf(result);
    }

    private record Offset(int x, int z) {
    }

    private record Scope(MapProcessor processor, String world, String dimension, String multiworld) {
    }
}

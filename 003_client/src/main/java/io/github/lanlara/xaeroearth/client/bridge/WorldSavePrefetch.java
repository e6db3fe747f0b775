/*
 * Asks the world map to load surface regions from the linked world save in the background, at most
 * one region per tick. tick is throttled and bails out unless the map processor is idle and on the
 * surface layer. It first tries a 5 by 5 block of regions around the player, nearest first, then
 * walks the dimension's detected regions 24 per tick. Progress is kept in fields between ticks.
 * reset, or a change of processor, world, dimension or subworld, starts it over.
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
     * 450 ms, in nanoseconds.
     */
    private static final long COOLDOWN = 450L * 1_000_000L;
    private static final long RESCAN = 30L * 1_000_000_000L;

    private record Offset(int x, int z) {
    }

    private record Scope(MapProcessor processor, String world, String dimension, String subworld) {
    }

    /**
     * Packed coordinates of regions already requested or found loaded, so each region is requested
     * at most once per scope.
     */
    private final Set<Long> visited = new HashSet<>();
    private Scope scope;
    private Iterator<RegionDetection> remaining;
    private int nearX;
    private int nearZ;
    private int next;
    private long retryAt;
    private long rescanAt;

    public void tick(Minecraft minecraft) {
        if (!EarthPreferences.BACKGROUND_WORLD_SAVE.get() || minecraft.f_91073_ == null
                || minecraft.f_91074_ == null || minecraft.m_91092_() == null) {
            reset();
            return;
        }
        long now = System.nanoTime();
        // Comparing by subtraction tolerates nanoTime wrap-around, and zero means no cooldown is
        // set.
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
            if (!processor.isMapWorldUsable() || processor.isRenderingPaused()
                    || processor.isWaitingForWorldUpdate() || processor.isCurrentMapLocked()
                    || processor.getWorld() != minecraft.f_91073_ || processor.isConsideringNetherFairPlay()
                    || !processor.isCurrentMultiworldWritable() || processor.getCurrentCaveLayer() != Integer.MAX_VALUE) {
                reset();
                return;
            }
            MapWorld mapWorld = processor.getMapWorld();
            if (mapWorld == null || !minecraft.f_91073_.m_46472_().equals(mapWorld.getCurrentDimensionId())) {
                reset();
                return;
            }
            MapDimension dimension = mapWorld.getCurrentDimension();
            if (dimension == null || !dimension.isUsingWorldSave()) {
                reset();
                return;
            }
            MapSaveLoad mapSaveLoad = processor.getMapSaveLoad();
            if (!mapSaveLoad.isRegionDetectionComplete() || mapSaveLoad.loadingFiles
                    || mapSaveLoad.getSizeOfToLoad() != 0 || mapSaveLoad.getSizeOfToLoadBranchCache() != 0) {
                // A busy loader makes the tick wait and keep its progress instead of resetting.
                return;
            }

            BlockPos player = minecraft.f_91074_.m_20183_();
            // Regions span 512 blocks, and floorDiv rounds down, so block -1 falls in region -1
            // and block 1023 in region 1.
            int originX = Math.floorDiv(player.m_123341_(), 512);
            int originZ = Math.floorDiv(player.m_123343_(), 512);
            Scope current = new Scope(processor, processor.getCurrentWorldId(), processor.getCurrentDimId(),
                    processor.getCurrentMWId());
            if (!current.equals(scope)) {
                scope = current;
                remaining = null;
                visited.clear();
                rescanAt = 0L;
                next = 0;
            }
            // Entering another region restarts the near pass, and visited stops regions already
            // requested from being sent again.
            if (nearX != originX || nearZ != originZ) {
                nearX = originX;
                nearZ = originZ;
                next = 0;
            }

            // next persists across ticks, so the pass resumes where the last request stopped it.
            while (next < NEAR_FIRST.size()) {
                Offset offset = NEAR_FIRST.get(next++);
                int x = originX + offset.x();
                int z = originZ + offset.z();
                if (dimension.getWorldSaveRegionDetection(x, z) != null && request(processor, mapSaveLoad, x, z)) {
                    return;
                }
            }
            if (remaining == null) {
                if (rescanAt != 0L && now - rescanAt < 0L) {
                    return;
                }
                remaining = dimension.getLinkedWorldSaveDetectedRegions().iterator();
            }
            // At most 24 detected regions are checked per tick, which bounds the time spent
            // holding the lock.
            for (int checked = 0; checked < 24; checked++) {
                if (!remaining.hasNext()) {
                    remaining = null;
                    // Because visited persists, a walk started after RESCAN only requests regions
                    // not seen before.
                    rescanAt = now + RESCAN;
                    return;
                }
                RegionDetection region = remaining.next();
                if (region != null && request(processor, mapSaveLoad, region.getRegionX(), region.getRegionZ())) {
                    return;
                }
            }
        }
    }

    private boolean request(MapProcessor processor, MapSaveLoad mapSaveLoad, int x, int z) {
        // x fills the high 32 bits and z, masked against sign extension, fills the low 32 bits, so
        // x=1, z=-1 gives 0x00000001FFFFFFFF.
        long key = ((long) x << 32) | (z & 0xffff_ffffL);
        if (visited.contains(key)) {
            return false;
        }
        MapRegion region = processor.getLeafMapRegion(Integer.MAX_VALUE, x, z, true);
        // A null region is not marked visited, so a later pass tries it again.
        if (region == null) {
            return false;
        }
        visited.add(key);
        // Loaded regions are marked visited but return false, so the caller moves on to the next
        // one.
        if (region.isLoaded()) {
            return false;
        }
        mapSaveLoad.requestLoad(region, "Earth surface prefetch", false);
        return true;
    }

    /**
     * nearX and nearZ are kept, but next returns to zero, so the near pass starts over.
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
        ArrayList<Offset> result = new ArrayList<>();
        for (int z = -2; z <= 2; z++) {
            for (int x = -2; x <= 2; x++) {
                result.add(new Offset(x, z));
            }
        }
        // The sort is stable, so offsets at equal distance keep row order, z first and then x,
        // with the origin first.
        result.sort(Comparator.comparingInt(offset -> offset.x * offset.x + offset.z * offset.z));
        return List.copyOf(result);
    }
}

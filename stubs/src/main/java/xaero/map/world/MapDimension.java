// Stand-in for Xaero's World Map dimension: its id, its cave layers, the regions detected in the world save, in the
// order found, and its highlighters.
package xaero.map.world;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import xaero.map.WorldMap;
import xaero.map.highlight.DimensionHighlighterHandler;
import xaero.map.file.RegionDetection;
import xaero.map.region.LayeredRegionManager;

public class MapDimension {
    private final Map<List<Integer>, RegionDetection> worldSaveDetections = new LinkedHashMap<>();
    private final LayeredRegionManager layeredMapRegions = new LayeredRegionManager();
    private final ResourceKey<Level> dimId;
    private final DimensionHighlighterHandler highlightHandler;

    public MapDimension(ResourceKey<Level> dimId) {
        this.dimId = dimId;
        highlightHandler = new DimensionHighlighterHandler(dimId, WorldMap.INSTANCE.getHighlighters());
    }

    public DimensionHighlighterHandler getHighlightHandler() {
        return highlightHandler;
    }

    public ResourceKey<Level> getDimId() {
        return dimId;
    }

    public LayeredRegionManager getLayeredMapRegions() {
        return layeredMapRegions;
    }

    /** A dimension is mapped from the world save once the save has regions (singleplayer). */
    public synchronized boolean isUsingWorldSave() {
        return !worldSaveDetections.isEmpty();
    }

    public synchronized void addWorldSaveRegionDetection(RegionDetection detection) {
        worldSaveDetections.put(List.of(detection.getRegionX(), detection.getRegionZ()), detection);
    }

    public synchronized RegionDetection getWorldSaveRegionDetection(int x, int z) {
        return worldSaveDetections.get(List.of(x, z));
    }

    public synchronized Iterable<RegionDetection> getLinkedWorldSaveDetectedRegions() {
        return List.copyOf(worldSaveDetections.values());
    }
}

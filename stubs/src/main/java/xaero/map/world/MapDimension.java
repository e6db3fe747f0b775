// Stand-in for Xaero's World Map dimension: the regions detected in the world save, in the order found.
package xaero.map.world;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import xaero.map.file.RegionDetection;

public class MapDimension {
    private final Map<List<Integer>, RegionDetection> worldSaveDetections = new LinkedHashMap<>();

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

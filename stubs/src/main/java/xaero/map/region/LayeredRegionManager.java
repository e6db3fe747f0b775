// Stand-in for Xaero's World Map store of a dimension's regions by cave layer.
package xaero.map.region;

import java.util.HashMap;
import java.util.Map;

public class LayeredRegionManager {
    private final Map<Integer, MapLayer> layers = new HashMap<>();

    public synchronized MapLayer getLayer(int layer) {
        return layers.computeIfAbsent(layer, MapLayer::new);
    }
}

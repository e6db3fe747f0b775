// Stand-in for Xaero's World Map world: its dimensions and the current one.
package xaero.map.world;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class MapWorld {
    private final Map<ResourceKey<Level>, MapDimension> dimensions = new HashMap<>();
    private ResourceKey<Level> currentDimensionId;

    public ResourceKey<Level> getCurrentDimensionId() {
        return currentDimensionId;
    }

    public void setCurrentDimensionId(ResourceKey<Level> id) {
        currentDimensionId = id;
    }

    public MapDimension getCurrentDimension() {
        return currentDimensionId == null ? null : getDimension(currentDimensionId);
    }

    public synchronized MapDimension getDimension(ResourceKey<Level> id) {
        return dimensions.computeIfAbsent(id, ignored -> new MapDimension(id));
    }
}

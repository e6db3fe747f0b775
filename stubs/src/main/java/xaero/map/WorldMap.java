// Stand-in for Xaero's World Map mod instance: its configs.
package xaero.map;

import xaero.map.config.WorldMapConfigs;

public class WorldMap {
    public static final WorldMap INSTANCE = new WorldMap();
    private final WorldMapConfigs configs = new WorldMapConfigs();

    public WorldMapConfigs getConfigs() {
        return configs;
    }
}

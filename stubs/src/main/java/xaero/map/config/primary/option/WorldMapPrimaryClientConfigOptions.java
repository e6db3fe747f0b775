// Stand-in for Xaero's World Map primary client options; Integer.MAX_VALUE leaves the cave start automatic.
package xaero.map.config.primary.option;

import xaero.lib.common.config.option.ConfigOption;

public final class WorldMapPrimaryClientConfigOptions {
    public static final ConfigOption<Integer> CAVE_MODE_START = new ConfigOption<>(Integer.MAX_VALUE);

    private WorldMapPrimaryClientConfigOptions() {}
}

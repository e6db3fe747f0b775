// Stand-in for Xaero's Minimap profiled options; Integer.MAX_VALUE leaves the manual cave start unset.
package xaero.hud.minimap.common.config.option;

import xaero.lib.common.config.option.ConfigOption;
import xaero.lib.common.config.option.RangeConfigOption;

public final class MinimapProfiledConfigOptions {
    public static final ConfigOption<Integer> MANUAL_CAVE_MODE_START = new ConfigOption<>(Integer.MAX_VALUE);
    /** How opaque the minimap draws ground it has not seen, in percent. */
    public static final ConfigOption<Integer> UNDISCOVERED_OPACITY = new ConfigOption<>(100);
    /** The brightness of the minimap's chunk grid lines in sixteenths, or -1 for no grid. */
    public static final RangeConfigOption CHUNK_GRID = new RangeConfigOption(-1);

    private MinimapProfiledConfigOptions() {}
}

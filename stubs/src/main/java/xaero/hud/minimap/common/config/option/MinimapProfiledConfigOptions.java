// Stand-in for Xaero's Minimap profiled options; Integer.MAX_VALUE leaves the manual cave start unset.
package xaero.hud.minimap.common.config.option;

import xaero.lib.common.config.option.ConfigOption;

public final class MinimapProfiledConfigOptions {
    public static final ConfigOption<Integer> MANUAL_CAVE_MODE_START = new ConfigOption<>(Integer.MAX_VALUE);
    /** How opaque the minimap draws ground it has not seen, in percent. */
    public static final ConfigOption<Integer> UNDISCOVERED_OPACITY = new ConfigOption<>(100);

    private MinimapProfiledConfigOptions() {}
}

// Stand-in for Xaero's Minimap mod instance: its settings and configs.
package xaero.common;

import xaero.common.config.HudConfigs;
import xaero.common.settings.ModSettings;

public class HudMod {
    public static final HudMod INSTANCE = new HudMod();
    private final ModSettings settings = new ModSettings();
    private final HudConfigs hudConfigs = new HudConfigs();

    public ModSettings getSettings() {
        return settings;
    }

    public HudConfigs getHudConfigs() {
        return hudConfigs;
    }
}

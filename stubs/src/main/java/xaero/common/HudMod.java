// Stand-in for Xaero's Minimap mod instance: its settings and configs.
package xaero.common;

import xaero.common.config.HudConfigs;
import xaero.common.mods.SupportMods;
import xaero.common.settings.ModSettings;

public class HudMod {
    public static final HudMod INSTANCE = new HudMod();
    private final ModSettings settings = new ModSettings();
    private final HudConfigs hudConfigs = new HudConfigs();
    private final SupportMods supportMods = new SupportMods();

    public ModSettings getSettings() {
        return settings;
    }

    public SupportMods getSupportMods() {
        return supportMods;
    }

    public HudConfigs getHudConfigs() {
        return hudConfigs;
    }

    /** Whether the server asks for fair play (no cave maps, no entity radar); not here. */
    public boolean isFairPlay() {
        return false;
    }
}

// Stand-in for Xaero's Minimap settings: whether the minimap is shown.
package xaero.common.settings;

public class ModSettings {
    public boolean minimap = true;

    public boolean getMinimap() {
        return minimap;
    }
}

// Stand-in for Xaero's Minimap link to the World Map: the brightness the minimap draws the World Map's colours with.
package xaero.common.mods;

public class SupportXaeroWorldmap {
    private float minimapBrightness = 1F;

    public float getMinimapBrightness() {
        return minimapBrightness;
    }
}

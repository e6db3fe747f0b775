// Stand-in for Xaero's Minimap processor: whether cave mode was switched on by hand.
package xaero.common.minimap;

public class MinimapProcessor {
    public boolean manualCaveMode;

    public boolean isManualCaveMode() {
        return manualCaveMode;
    }
}

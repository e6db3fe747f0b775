// Stand-in for Xaero's World Map cave layer: where its cave mode starts.
package xaero.map.region;

public class MapLayer {
    private final int layer;

    MapLayer(int layer) {
        this.layer = layer;
    }

    /** Layer n maps from the top of chunk section n down. */
    public int getCaveStart() {
        return caveStart(layer);
    }

    static int caveStart(int layer) {
        return (layer << 4) + 15;
    }
}

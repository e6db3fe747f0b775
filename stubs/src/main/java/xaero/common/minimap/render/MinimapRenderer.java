// Stand-in for Xaero's Minimap renderer: its zoom, minimap pixels per block.
package xaero.common.minimap.render;

public abstract class MinimapRenderer {
    protected double zoom = 1;

    public double getZoom() {
        return zoom;
    }
}

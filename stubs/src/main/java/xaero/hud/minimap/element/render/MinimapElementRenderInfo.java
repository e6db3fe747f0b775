// Stand-in for what Xaero's Minimap hands its element renderers: the map centre and zoom.
package xaero.hud.minimap.element.render;

import net.minecraft.world.phys.Vec3;

public class MinimapElementRenderInfo {
    public final Vec3 renderPos;
    public final double zoom;

    public MinimapElementRenderInfo(Vec3 renderPos, double zoom) {
        this.renderPos = renderPos;
        this.zoom = zoom;
    }
}

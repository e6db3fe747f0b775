// Stand-in for Xaero's Minimap element pass over the map: it places each element by its offset from the map centre.
// halfWView is the half size of the minimap view, read by the example as the label hook reads it.
package xaero.hud.minimap.element.render.map;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderer;

public class MinimapElementMapRendererHandler {
    public float halfWView;

    public MinimapElementMapRendererHandler(int viewWidth) {
        halfWView = viewWidth / 2F;
    }

    /** Whether the element lies on the minimap, north up, at its offset from the centre. */
    public boolean transformAndRenderForRenderer(Object element, double x, double y, double z, MinimapElementRenderer<?, ?> renderer,
                                                 Object context, int index, double depth, MinimapElementRenderInfo info,
                                                 PoseStack pose, MultiBufferSource.BufferSource buffers) {
        double offsetX = (x - info.renderPos.f_82479_) * info.zoom, offsetY = (z - info.renderPos.f_82481_) * info.zoom;
        return Math.abs(offsetX) < halfWView && Math.abs(offsetY) < halfWView;
    }

    public void afterRender(PoseStack pose, MinimapElementRenderInfo info, MultiBufferSource.BufferSource buffers) {
    }
}

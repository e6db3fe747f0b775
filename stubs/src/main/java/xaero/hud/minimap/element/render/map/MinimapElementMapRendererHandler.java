// Stand-in for Xaero's Minimap element pass over the map: it places each element by its offset from the map centre,
// north up, and has its renderer draw it there. halfWView is the half size of the minimap view.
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

    /** Draws the element where it lies on the minimap; false when it lies off the map. */
    @SuppressWarnings("unchecked")
    public boolean transformAndRenderForRenderer(Object element, double x, double y, double z, MinimapElementRenderer<?, ?> renderer,
                                                 Object context, int index, double depth, MinimapElementRenderInfo info,
                                                 PoseStack pose, MultiBufferSource.BufferSource buffers) {
        double offsetX = x - info.renderPos.f_82479_;
        double offsetZ = z - info.renderPos.f_82481_;
        double zoom = info.zoom;
        double limit = halfWView;
        MinimapElementRenderer<Object, Object> drawing = (MinimapElementRenderer<Object, Object>) renderer;
        // Locals 25 and 27: the element's place on the map in pixels.
        double drawX = offsetX * zoom;
        double drawY = offsetZ * zoom;
        if (Math.abs(drawX) >= limit || Math.abs(drawY) >= limit) return false;
        drawing.renderElement(element, pose, drawX, drawY);
        return true;
    }

    public void afterRender(PoseStack pose, MinimapElementRenderInfo info, MultiBufferSource.BufferSource buffers) {
    }
}

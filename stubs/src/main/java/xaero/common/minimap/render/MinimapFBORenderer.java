// Stand-in for Xaero's Minimap framebuffer renderer: its map pass draws into a 512-pixel scaling framebuffer (unexplored
// black, the chunk grid when the option asks for it, then the session's waypoints over the map), which is then turned
// into the rotation framebuffer, sampled linearly.
package xaero.common.minimap.render;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.opengl.GL11;
import xaero.common.HudMod;
import xaero.common.graphics.CustomVertexConsumers;
import xaero.common.graphics.ImprovedFramebuffer;
import xaero.common.minimap.MinimapProcessor;
import xaero.hud.minimap.common.config.option.MinimapProfiledConfigOptions;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderer;
import xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler;
import xaero.hud.minimap.module.MinimapSession;

public class MinimapFBORenderer extends MinimapRenderer {
    public ImprovedFramebuffer scalingFramebuffer;
    public ImprovedFramebuffer rotationFramebuffer;

    /** Draws a waypoint as a red square, 6 pixels wide, around its place on the scaling framebuffer. */
    private static final MinimapElementRenderer<Vec3, Object> WAYPOINTS = new MinimapElementRenderer<>() {
        @Override
        public void renderElement(Vec3 waypoint, PoseStack pose, double x, double y) {
            int px = 256 + (int) Math.round(x), py = 256 + (int) Math.round(y);
            new GuiGraphics().m_280509_(px - 3, py - 3, px + 3, py + 3, 0xFFFF4040);
        }
    };

    /**
     * Draws no terrain, so explored ground stays black, unlike Xaero's renderer, which draws the
     * map's blocks here; the light, cave, rotation, shape and buffer arguments go unused, and
     * rotationFramebuffer is created but never drawn into by this method.
     */
    public void renderChunksToFBO(MinimapSession session, PoseStack pose, MinimapProcessor minimap, Vec3 cameraPos,
                                  ResourceKey<Level> dimension, double dimensionScale, int viewWidth, float partialTicks, int light,
                                  boolean useWorldMap, boolean lockedNorth, int shape, double sine, double cosine, boolean cave,
                                  CustomVertexConsumers buffers) {
        if (scalingFramebuffer == null) {
            scalingFramebuffer = new ImprovedFramebuffer(512, 512, true);
            rotationFramebuffer = new ImprovedFramebuffer(512, 512, false);
            rotationFramebuffer.m_83936_(GL11.GL_LINEAR);
        }
        scalingFramebuffer.m_83931_(0, 0, 0, 1);
        scalingFramebuffer.m_83954_(false);
        scalingFramebuffer.m_83947_(true);
        int grid = HudMod.INSTANCE.getHudConfigs().getClientConfigManager().getEffective(MinimapProfiledConfigOptions.CHUNK_GRID);
        scalingFramebuffer.m_83947_(true);
        GuiGraphics graphics = new GuiGraphics();
        double zoom = getZoom();
        if (grid >= 0) {
            int color = 0xFF000000 | grid * 17 * 0x010101;
            double half = 256 / zoom;
            for (long x = Math.floorDiv((long) Math.floor(cameraPos.f_82479_ - half), 16) * 16; x <= cameraPos.f_82479_ + half; x += 16) {
                int px = 256 + (int) Math.round((x - cameraPos.f_82479_) * zoom);
                graphics.m_280509_(px, 0, px + 1, 512, color);
            }
            for (long z = Math.floorDiv((long) Math.floor(cameraPos.f_82481_ - half), 16) * 16; z <= cameraPos.f_82481_ + half; z += 16) {
                int py = 256 + (int) Math.round((z - cameraPos.f_82481_) * zoom);
                graphics.m_280509_(0, py, 512, py + 1, color);
            }
        }
        MinimapElementMapRendererHandler elements = new MinimapElementMapRendererHandler(viewWidth);
        MinimapElementRenderInfo info = new MinimapElementRenderInfo(cameraPos, zoom);
        for (Vec3 waypoint : session.waypoints)
            elements.transformAndRenderForRenderer(waypoint, waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, WAYPOINTS, null, 0, 0, info, pose, null);
        elements.afterRender(pose, info, null);
    }
}

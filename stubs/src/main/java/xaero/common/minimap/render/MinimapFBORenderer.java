// Stand-in for Xaero's Minimap framebuffer renderer: its map pass draws into a 512-pixel scaling framebuffer, which
// is then turned into the rotation framebuffer. The example reads the framebuffers as the hooks do.
package xaero.common.minimap.render;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.opengl.GL11;
import xaero.common.graphics.CustomVertexConsumers;
import xaero.common.graphics.ImprovedFramebuffer;
import xaero.common.minimap.MinimapProcessor;
import xaero.hud.minimap.module.MinimapSession;

public class MinimapFBORenderer extends MinimapRenderer {
    public ImprovedFramebuffer scalingFramebuffer;
    public ImprovedFramebuffer rotationFramebuffer;

    /** Starts the map pass: the scaling framebuffer cleared to the unexplored black, ready for the map around cameraPos. */
    public void renderChunksToFBO(MinimapSession session, PoseStack pose, MinimapProcessor minimap, Vec3 cameraPos,
                                  ResourceKey<Level> dimension, double dimensionScale, int viewWidth, float partialTicks, int light,
                                  boolean useWorldMap, boolean lockedNorth, int shape, double sine, double cosine, boolean cave,
                                  CustomVertexConsumers buffers) {
        if (scalingFramebuffer == null) {
            scalingFramebuffer = new ImprovedFramebuffer(512, 512, true);
            rotationFramebuffer = new ImprovedFramebuffer(512, 512, false);
        }
        scalingFramebuffer.m_83931_(0, 0, 0, 1);
        scalingFramebuffer.m_83954_(false);
        scalingFramebuffer.m_83947_(true);
    }
}

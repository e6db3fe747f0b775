// Stand-in for the game's level renderer, whose frame NavigationWorldRenderMixin follows; the stand-in world has no
// renderer, so it draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;

public class LevelRenderer {
    public void renderLevel(PoseStack pose, float partialTick, long finishTime, boolean blockOutline, Camera camera,
                            GameRenderer gameRenderer, LightTexture lights, com.mojang.math.Matrix4f projection) {
    }
}

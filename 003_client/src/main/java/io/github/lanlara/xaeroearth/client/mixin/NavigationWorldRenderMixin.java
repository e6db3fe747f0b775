/*
 * After LevelRenderer.renderLevel returns, draws navigation in the world. The top matrix of the
 * pose stack and the projection matrix are turned into MatrixBridge matrices and passed with
 * camera.m_90583_() to NavigationRenderer.draw.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;

import io.github.lanlara.kltytonui.render.MatrixBridge;
import io.github.lanlara.xaeroearth.client.render.navigation.NavigationRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class NavigationWorldRenderMixin {
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void earth$drawNavigation(PoseStack pose, float partialTick, long finishTime, boolean blockOutline,
                                      Camera camera, GameRenderer gameRenderer, LightTexture lights,
                                      Matrix4f projection, CallbackInfo callback) {
        // Injected at RETURN, so navigation is drawn after the level rendering has finished.
        NavigationRenderer.draw(MatrixBridge.fromMojang(pose.m_85850_().m_85861_()),
                MatrixBridge.fromMojang(projection), camera.m_90583_());
    }
}

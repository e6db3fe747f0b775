/*
 * While MapPackTarget has a current target, GameRenderer.mainRenderTarget returns that target
 * instead of the game's main framebuffer.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import com.mojang.blaze3d.pipeline.RenderTarget;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
abstract class MapPackMainTargetMixin {
    @Inject(method = "mainRenderTarget", at = @At("HEAD"), cancellable = true)
    private void earth$mapTarget(CallbackInfoReturnable<RenderTarget> result) {
        RenderTarget target = MapPackTarget.current();
        // With no map target, the call falls through to the vanilla result.
        if (target != null) {
            result.setReturnValue(target);
        }
    }
}

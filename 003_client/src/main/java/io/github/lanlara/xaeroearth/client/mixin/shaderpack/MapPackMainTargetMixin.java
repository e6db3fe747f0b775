/*
 * Redirects the client's main render target query to MapPackTarget.current() while that returns a
 * target, so code rendering through the main target draws into the map's target instead.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import com.mojang.blaze3d.pipeline.RenderTarget;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
abstract class MapPackMainTargetMixin {
    @Inject(method = "getMainRenderTarget", at = @At("HEAD"), cancellable = true)
    private void earth$mapTarget(CallbackInfoReturnable<RenderTarget> result) {
        RenderTarget target = MapPackTarget.current();
        // A null target lets the original method return its usual target.
        if (target != null) result.setReturnValue(target);
    }
}

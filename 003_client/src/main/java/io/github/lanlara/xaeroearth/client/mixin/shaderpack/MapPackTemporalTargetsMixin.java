/*
 * Forces the shader mod's render targets to report that a full clear is needed whenever
 * MapPackTarget.clearTemporalTargets() returns true; otherwise the original answer stands.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {"net.irisshaders.iris.targets.RenderTargets", "net.coderbot.iris.rendertarget.RenderTargets"},
        remap = false)
abstract class MapPackTemporalTargetsMixin {
    @Inject(method = "isFullClearRequired()Z", at = @At("RETURN"), cancellable = true)
    private void earth$resetHistory(CallbackInfoReturnable<Boolean> result) {
        // Only turns a false answer into true; a true answer from the original is never
        // overridden.
        if (MapPackTarget.clearTemporalTargets()) result.setReturnValue(true);
    }
}

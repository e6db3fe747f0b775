/*
 * Rewrites the shader sources that Iris's TransformPatcher returns before Iris uses them. Vanilla
 * patches go through the projection compatibility step and then the native fragment mask.
 * Composite and compute patches get only the projection step. All three hooks use require = 0, so
 * a missing Iris method skips its hook without failing.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackFragmentMask;
import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackProjectionCompat;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.transform.TransformPatcher", remap = false)
abstract class NativePackShaderMaskMixin {
    @Inject(method = "patchVanilla", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void earth$maskMapFragments(CallbackInfoReturnable<Map<?, String>> result) {
        // The order matters: projection compatibility is applied first, and its output is what the
        // fragment mask receives. The raw Map cast passes the result through without checking the
        // key type.
        result.setReturnValue(MapPackFragmentMask.installNative(MapPackProjectionCompat.install((Map) result.getReturnValue())));
    }

    @Inject(method = "patchComposite", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void earth$mapCompositeProjection(CallbackInfoReturnable<Map<?, String>> result) {
        // Composite sources get only the projection rewrite, with no fragment mask.
        result.setReturnValue(MapPackProjectionCompat.install((Map) result.getReturnValue()));
    }

    @Inject(method = "patchCompute", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void earth$mapComputeProjection(CallbackInfoReturnable<String> result) {
        result.setReturnValue(MapPackProjectionCompat.install(result.getReturnValue()));
    }
}

/*
 * Post-processes the shader sources produced by the shader mod's transform patcher.
 * Vanilla-program sources get MapPackProjectionCompat applied first and MapPackFragmentMask
 * second. Composite sources get only the projection step, and so does a single compute source
 * string. Each hook runs at return and replaces the result with the processed value.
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
@Mixin(targets = {"net.irisshaders.iris.pipeline.transform.TransformPatcher",
        "net.coderbot.iris.pipeline.transform.TransformPatcher"}, remap = false)
abstract class MapPackShaderMaskMixin {
    @Inject(method = "patchVanilla", at = @At("RETURN"),
            cancellable = true, require = 0, remap = false)
    private static void earth$maskMapFragments(CallbackInfoReturnable<Map<?, String>> result) {
        // The fragment mask receives the map already rewritten by the projection step, and its
        // output becomes the returned value.
        result.setReturnValue(MapPackFragmentMask.install(MapPackProjectionCompat.install(
                (Map<Object, String>) result.getReturnValue())));
    }

    @Inject(method = "patchComposite", at = @At("RETURN"),
            cancellable = true, require = 0, remap = false)
    private static void earth$mapCompositeProjection(CallbackInfoReturnable<Map<?, String>> result) {
        // Composite programs get projection compatibility without fragment masking.
        result.setReturnValue(MapPackProjectionCompat.install(
                (Map<Object, String>) result.getReturnValue()));
    }

    @Inject(method = "patchCompute", at = @At("RETURN"),
            cancellable = true, require = 0, remap = false)
    private static void earth$mapComputeProjection(CallbackInfoReturnable<String> result) {
        result.setReturnValue(MapPackProjectionCompat.install(result.getReturnValue()));
    }
}

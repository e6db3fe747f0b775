/*
 * Overrides the legacy Iris shadow projection uniform. When MapPackTarget.shadowProjection()
 * returns a matrix, that matrix is flattened into a new 16-float array and returned in place of
 * the uniform's value; otherwise Iris computes the value itself.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.coderbot.iris.uniforms.MatrixUniforms", remap = false)
abstract class LegacyMapShadowUniformsMixin {
    // Replaces the shadow projection uniform while a map shadow pass is active
    @Inject(
            method = "lambda$addMatrixUniforms$1(Lnet/coderbot/iris/shaderpack/PackDirectives;)[F",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void earth$shadowProjection(CallbackInfoReturnable<float[]> callback) {
        Matrix4f projection = MapPackTarget.shadowProjection();
        // A null projection leaves the callback uncancelled, so the original lambda runs.
        if (projection != null) callback.setReturnValue(projection.get(new float[16]));
    }
}

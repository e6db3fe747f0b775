/*
 * Overrides the shadow view and shadow projection matrix uniforms computed in the shader mod's
 * matrix-uniform class, using MapPackTarget's matrices when it supplies them and falling back to
 * the original lambdas otherwise. Lambda 0 is hooked for the view and lambda 1 for the projection.
 * Each is hooked twice, once per return type, Matrix4f or Matrix4fc, and require = 0 leaves
 * whichever descriptor is absent unpatched.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.MatrixUniforms", remap = false)
abstract class MapPackShadowUniformsMixin {
    /**
     * The lambda's PackDirectives argument is not captured; the override depends only on
     * MapPackTarget state.
     */
    @Inject(method = "lambda$addMatrixUniforms$0(Lnet/irisshaders/iris/shaderpack/properties/PackDirectives;)Lorg/joml/Matrix4f;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void earth$shadowViewLegacyGL(CallbackInfoReturnable<Matrix4f> callback) {
        Matrix4f matrix = MapPackTarget.shadowView();
        if (matrix != null) callback.setReturnValue(matrix);
    }

    @Inject(method = "lambda$addMatrixUniforms$1(Lnet/irisshaders/iris/shaderpack/properties/PackDirectives;)Lorg/joml/Matrix4f;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void earth$shadowProjectionLegacyGL(CallbackInfoReturnable<Matrix4f> callback) {
        Matrix4f matrix = MapPackTarget.shadowProjection();
        if (matrix != null) callback.setReturnValue(matrix);
    }

    /**
     * A Matrix4f is returned where a Matrix4fc is expected, which compiles because Matrix4f
     * implements that interface.
     */
    @Inject(method = "lambda$addMatrixUniforms$0(Lnet/irisshaders/iris/shaderpack/properties/PackDirectives;)Lorg/joml/Matrix4fc;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void earth$shadowView(CallbackInfoReturnable<Matrix4fc> callback) {
        Matrix4f matrix = MapPackTarget.shadowView();
        if (matrix != null) callback.setReturnValue(matrix);
    }

    @Inject(method = "lambda$addMatrixUniforms$1(Lnet/irisshaders/iris/shaderpack/properties/PackDirectives;)Lorg/joml/Matrix4fc;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void earth$shadowProjection(CallbackInfoReturnable<Matrix4fc> callback) {
        Matrix4f matrix = MapPackTarget.shadowProjection();
        if (matrix != null) callback.setReturnValue(matrix);
    }
}

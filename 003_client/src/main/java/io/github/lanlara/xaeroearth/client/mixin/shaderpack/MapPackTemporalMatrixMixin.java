/*
 * Wraps the suppliers behind the previous-frame ModelView and Projection matrix uniforms in the
 * shader mod's matrix-uniform class, so that while a map target is active the shaders' history
 * matrices come from MapPackTarget. Two ModifyArg hooks cover the two package names. Each replaces
 * the Supplier argument of the uniformMatrix calls that follow creation of a Previous object, and
 * reads the method's String parameter as the matrix name.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import com.llamalad7.mixinextras.sugar.Local;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;

import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Slice;

@Pseudo
@Mixin(targets = {"net.irisshaders.iris.uniforms.MatrixUniforms", "net.coderbot.iris.uniforms.MatrixUniforms"},
        remap = false)
abstract class MapPackTemporalMatrixMixin {
    @ModifyArg(method = "addMatrix", require = 0, index = 2, slice = @Slice(from = @At(value = "NEW",
            target = "Lnet/irisshaders/iris/uniforms/MatrixUniforms$Previous;")), at = @At(value = "INVOKE",
            target = "Lnet/irisshaders/iris/gl/uniform/UniformHolder;uniformMatrix(Lnet/irisshaders/iris/gl/uniform/UniformUpdateFrequency;Ljava/lang/String;Ljava/util/function/Supplier;)Lnet/irisshaders/iris/gl/uniform/UniformHolder;"))
    private static Supplier<?> earth$irisPrevious(Supplier<?> supplier, @Local(argsOnly = true) String matrix) {
        return earth$bindPrevious(matrix, supplier);
    }

    @ModifyArg(method = "addMatrix", require = 0, index = 2, slice = @Slice(from = @At(value = "NEW",
            target = "Lnet/coderbot/iris/uniforms/MatrixUniforms$Previous;")), at = @At(value = "INVOKE",
            target = "Lnet/coderbot/iris/gl/uniform/UniformHolder;uniformMatrix(Lnet/coderbot/iris/gl/uniform/UniformUpdateFrequency;Ljava/lang/String;Ljava/util/function/Supplier;)Lnet/coderbot/iris/gl/uniform/UniformHolder;"))
    private static Supplier<?> earth$oculusPrevious(Supplier<?> supplier, @Local(argsOnly = true) String matrix) {
        return earth$bindPrevious(matrix, supplier);
    }

    @Unique
    private static Supplier<?> earth$bindPrevious(String matrix, Supplier<?> nativeHistory) {
        // The check happens when the uniform is registered: if no map target exists then, or the
        // name is neither ModelView nor Projection, the original supplier is kept for good.
        if (MapPackTarget.current() == null || !("ModelView".equals(matrix) || "Projection".equals(matrix))) {
            return nativeHistory;
        }
        boolean projection = "Projection".equals(matrix);
        // Each time the uniform is read, the wrapper asks MapPackTarget for the map's previous
        // matrix and falls back to the original history when that returns null.
        return () -> {
            Object mapHistory = MapPackTarget.previousMatrix(projection);
            return mapHistory == null ? nativeHistory.get() : mapHistory;
        };
    }
}

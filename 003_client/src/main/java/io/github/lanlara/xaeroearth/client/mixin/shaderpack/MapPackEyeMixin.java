/*
 * Replaces the eye-medium and eye-brightness values read by the shader mod's common-uniform class
 * with those of a MapPackEye whenever MapPackTarget.eye() returns one; with null the original code
 * runs. Brightness is returned as block light then sky light. It is built either as a JOML
 * Vector2i or, for the descriptor returning the vendored Vector2i, through a lazily resolved
 * constructor handle.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackEye;
import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import org.joml.Vector2i;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {"net.coderbot.iris.uniforms.CommonUniforms", "net.irisshaders.iris.uniforms.CommonUniforms"}, remap = false)
abstract class MapPackEyeMixin {
    // This injection omits require = 0, so the mixin config's default requirement applies to it.
    @Inject(method = "isEyeInWater()I", at = @At("HEAD"), cancellable = true)
    private static void earth$medium(CallbackInfoReturnable<Integer> result) {
        MapPackEye eye = MapPackTarget.eye();
        if (eye != null) result.setReturnValue(eye.medium());
    }

    @Inject(method = "getEyeBrightness()Lorg/joml/Vector2i;", at = @At("HEAD"),
            cancellable = true, require = 0)
    private static void earth$light(CallbackInfoReturnable<Vector2i> result) {
        MapPackEye eye = MapPackTarget.eye();
        if (eye != null) result.setReturnValue(new Vector2i(eye.blockLight(), eye.skyLight()));
    }

    // Constructor handle for the vendored Vector2i, resolved on the first override and then
    // reused.
    @Unique
    private static MethodHandle earth$legacyLight;
    @Inject(method = "getEyeBrightness()Lnet/coderbot/iris/vendored/joml/Vector2i;", at = @At("HEAD"),
            cancellable = true, require = 0)
    private static void earth$legacyLight(CallbackInfoReturnable<Object> result) throws Throwable {
        MapPackEye eye = MapPackTarget.eye();
        if (eye == null) return;
        if (earth$legacyLight == null) {
            Class<?> type = Class.forName("net.coderbot.iris.vendored.joml.Vector2i");
            earth$legacyLight = MethodHandles.publicLookup()
                    .unreflectConstructor(type.getConstructor(int.class, int.class));
        }
        // Argument order matches the JOML path: x is block light and y is sky light.
        result.setReturnValue(earth$legacyLight.invoke(eye.blockLight(), eye.skyLight()));
    }
}

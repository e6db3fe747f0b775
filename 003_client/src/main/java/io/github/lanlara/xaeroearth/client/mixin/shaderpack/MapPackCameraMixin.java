/*
 * Overrides camera queries in the shader mod's camera-uniform class, under either of its two
 * package names, with values from MapPackTarget. The render-distance hook runs at return and can
 * only raise the result. The camera hooks run at head and replace the original whenever
 * MapPackTarget.camera() is non-null; otherwise the original runs. Every injection has require =
 * 0, so a descriptor absent at runtime is skipped.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {"net.irisshaders.iris.uniforms.CameraUniforms", "net.coderbot.iris.uniforms.CameraUniforms"}, remap = false)
abstract class MapPackCameraMixin {
    @Inject(method = "getRenderDistanceInBlocks()I", at = @At("RETURN"), cancellable = true, require = 0)
    private static void earth$mapRenderDistance(CallbackInfoReturnable<Integer> result) {
        int mapDistance = MapPackTarget.renderDistance();
        // Keeps the larger value: a result of 192 against a map distance of 512 returns 512, while
        // against 128 it stays 192.
        if (mapDistance > result.getReturnValueI()) result.setReturnValue(mapDistance);
    }

    @Inject(method = "getUnshiftedCameraPosition()Lorg/joml/Vector3d;", at = @At("HEAD"), cancellable = true, require = 0)
    private static void earth$shaderCamera(CallbackInfoReturnable<Vector3d> result) {
        Vector3d camera = MapPackTarget.camera();
        if (camera != null) result.setReturnValue(camera);
    }

    // Cached constructor handle for the vendored Vector3d, filled on the first override and reused
    // afterwards.
    @Unique
    private static MethodHandle earth$legacyCamera;
    @Inject(method = "getUnshiftedCameraPosition()Lnet/coderbot/iris/vendored/joml/Vector3d;", at = @At("HEAD"), cancellable = true, require = 0)
    private static void earth$legacyShaderCamera(CallbackInfoReturnable<Object> result) throws Throwable {
        Vector3d camera = MapPackTarget.camera();
        if (camera == null) return;
        if (earth$legacyCamera == null) {
            Class<?> type = Class.forName("net.coderbot.iris.vendored.joml.Vector3d");
            earth$legacyCamera = MethodHandles.publicLookup()
                    .unreflectConstructor(type.getConstructor(double.class, double.class, double.class));
        }
        // The map camera's coordinates are copied into a new vendored vector.
        result.setReturnValue(earth$legacyCamera.invoke(camera.x, camera.y, camera.z));
    }
}

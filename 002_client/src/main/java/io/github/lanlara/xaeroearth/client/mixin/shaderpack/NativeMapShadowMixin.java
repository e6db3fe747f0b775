/*
 * Runs Iris's shadow pass for the map when MapPackTarget requests one. The map is drawn with the
 * shadow renderer's own settings instead of Iris's level rendering. Stages are captured at
 * construction, and only for renderers built while a map target is current. During renderShadows,
 * Iris's static shadow state is swapped in and the map is drawn opaque then translucent. Mipmaps
 * and the composite stage follow, and the previous state and viewport are restored in every case.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;
import io.github.lanlara.xaeroearth.client.render.shaderpack.MapShadowStages;
import io.github.lanlara.xaeroearth.client.render.shaderpack.NativeMapShaderPackRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", remap = false)
abstract class NativeMapShadowMixin {
    /**
     * Null unless this renderer was constructed while a map target was current.
     */
    @Unique
    private MapShadowStages earth$stages;
    @Shadow public static boolean ACTIVE;
    @Shadow public static int RESOLUTION;
    @Shadow public static Matrix4f MODELVIEW;
    @Shadow public static Matrix4f PROJECTION;
    @Shadow @Final private float sunPathRotation;
    @Shadow @Final private float intervalSize;
    @Shadow @Final private float halfPlaneLength;
    @Shadow @Final private float nearPlane;
    @Shadow @Final private float farPlane;
    @Shadow @Final private int resolution;
    @Shadow @Final private Float fov;
    @Shadow @Final private boolean shouldRenderTerrain;
    @Shadow @Final private boolean shouldRenderTranslucent;

    @Shadow public abstract void setupShadowViewport();
    @Invoker("generateMipmaps") public abstract void earth$generateMipmaps();
    /**
     * Mixin binds this to the target's static method, so the body here never runs.
     */
    @Shadow public static PoseStack createShadowModelView(float rotation, float interval, float near, float far) {
        throw new AssertionError();
    }

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void earth$captureStages(@Coerce Object pipeline, @Coerce Object source, @Coerce Object directives, @Coerce Object targets, @Coerce Object composite, @Coerce Object uniforms, boolean samplers, CallbackInfo callback) {
        // Only shadow renderers created while a map target is active get map stages.
        if (MapPackTarget.current() != null) {
            earth$stages = new MapShadowStages(targets, composite);
        }
    }

    @Inject(method = "renderShadows", at = @At("HEAD"), cancellable = true)
    private void earth$drawMap(@Coerce Object levelRenderer, Camera camera, CameraRenderState cameraState, CallbackInfo callback) {
        // A null pass means no map shadow pass was requested, so Iris renders shadows as usual.
        MapPackTarget.ShadowPass map = MapPackTarget.shadows();
        if (map == null) {
            return;
        }
        // A map pass reached a renderer that had no map target at construction.
        if (earth$stages == null) {
            throw new IllegalStateException("Missing Iris map shadow stages");
        }
        // With stages disabled, Iris's shadow rendering is still cancelled but nothing is drawn.
        if (!earth$stages.enabled()) {
            callback.cancel();
            return;
        }
        // Iris's static shadow fields are saved here so the finally block can put them back, even
        // if drawing throws.
        boolean active = ACTIVE;
        int previousResolution = RESOLUTION;
        Matrix4f previousView = MODELVIEW;
        Matrix4f previousProjection = PROJECTION;
        // Example: a shadow distance of 8 gives 128.
        int distance = MapPackTarget.shadowDistance() * 16;
        ACTIVE = true;
        RESOLUTION = resolution;
        try {
            setupShadowViewport();
            // A plane value of -1 means it is unset and is replaced by the distance. With distance
            // 128, near becomes -128 and far becomes 128.
            float near = Mth.equal(nearPlane, -1.0F) ? -distance : nearPlane;
            float far = Mth.equal(farPlane, -1.0F) ? distance : farPlane;
            MODELVIEW = new Matrix4f(createShadowModelView(sunPathRotation, intervalSize, near, far).last().pose());
            PROJECTION = NativeMapShaderPackRenderer.shadowMatrix(halfPlaneLength, near, far, fov);
            // The projection passed on for uniforms is derived separately from the one used for
            // drawing.
            MapPackTarget.shadowMatrices(MODELVIEW, NativeMapShaderPackRenderer.shadowUniformProjection(PROJECTION));

            if (shouldRenderTerrain) {
                map.draw(MODELVIEW, PROJECTION, false);
            }
            // The depth copy sits between the two draws, so it holds opaque geometry only.
            earth$stages.copyOpaqueDepth();

            if (shouldRenderTranslucent) {
                map.draw(MODELVIEW, PROJECTION, true);
            }
            // Mipmaps are built after both draws and before compositing, so the composite samples
            // complete shadow maps.
            earth$generateMipmaps();
            RenderTarget target = MapPackTarget.current();
            GlStateManager._enableCull();
            GlStateManager._viewport(0, 0, target.width, target.height);
            earth$stages.composite();
        } finally {
            ACTIVE = active;
            RESOLUTION = previousResolution;
            MODELVIEW = previousView;
            PROJECTION = previousProjection;
            RenderTarget target = MapPackTarget.current();
            GlStateManager._enableCull();
            GlStateManager._viewport(0, 0, target.width, target.height);
        }
        // Cancelling on success keeps Iris's own renderShadows body from also running.
        callback.cancel();
    }
}

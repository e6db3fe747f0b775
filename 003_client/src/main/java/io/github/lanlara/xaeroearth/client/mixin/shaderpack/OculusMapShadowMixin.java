/*
 * Replaces the shader pack's shadow pass with a map-only pass whenever MapPackTarget reports a
 * shadow pass. The constructor hook captures the stage objects that the later render hook depends
 * on. The render hook either cancels the pass or draws the map's opaque geometry, copies opaque
 * depth, draws its translucent geometry and then composites. Throughout, it swaps the renderer's
 * static ACTIVE, MODELVIEW and PROJECTION and restores them afterwards. With no map shadow pass
 * the original renderShadows runs untouched.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.lanlara.xaeroearth.client.render.shaderpack.GlMapShaderPackRenderer;
import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;
import io.github.lanlara.xaeroearth.client.render.shaderpack.MapShadowStages;

import net.minecraft.client.Camera;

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
abstract class OculusMapShadowMixin {
    /**
     * Built only if a map target was current when the renderer was constructed, so it stays null
     * for renderers created outside a map render.
     */
    @Unique
    private MapShadowStages earth$stages;

    @Shadow public static boolean ACTIVE;
    @Shadow public static Matrix4f MODELVIEW;
    @Shadow public static Matrix4f PROJECTION;
    @Shadow @Final private float sunPathRotation;
    @Shadow @Final private float intervalSize;
    @Shadow @Final private float halfPlaneLength;
    @Shadow @Final private float nearPlane;
    @Shadow @Final private float farPlane;
    @Shadow @Final private Float fov;
    @Shadow @Final private boolean shouldRenderTerrain;
    @Shadow @Final private boolean shouldRenderTranslucent;

    @Shadow public abstract void setupShadowViewport();
    @Invoker("generateMipmaps") public abstract void earth$generateMipmaps();
    @Shadow public static PoseStack createShadowModelView(float sunPathRotation, float intervalSize) { throw new AssertionError(); }

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void earth$captureStages(
            @Coerce Object source,
            @Coerce Object directives,
            @Coerce Object targets,
            @Coerce Object composite,
            @Coerce Object uniforms,
            boolean samplers,
            CallbackInfo callback
    ) {
        // Captures targets and composite from the constructor arguments; the other arguments are
        // accepted only to match the signature.
        if (MapPackTarget.current() != null) earth$stages = new MapShadowStages(targets, composite);
    }

    @Inject(method = "renderShadows", at = @At("HEAD"), cancellable = true, require = 0)
    private void earth$mapShadows(@Coerce Object levelRenderer, Camera camera, CallbackInfo callback) {
        MapPackTarget.ShadowPass map = MapPackTarget.shadows();
        if (map == null) return;
        // A map pass on a renderer built without a map target has no stages to draw into, so it
        // fails loudly instead of drawing.
        if (earth$stages == null) throw new IllegalStateException("Missing Oculus map shadow stages");
        // Disabled stages cancel the original pass, so neither the map nor the world is drawn into
        // the shadow map.
        if (!earth$stages.enabled()) {
            callback.cancel();
            return;
        }
        RenderTarget target = MapPackTarget.current();
        // These statics are shared by the rest of the renderer, so the prior values are saved and
        // put back in the finally block.
        boolean wasActive = ACTIVE;
        Matrix4f oldView = MODELVIEW;
        Matrix4f oldProjection = PROJECTION;
        float distance = MapPackTarget.shadowDistance();
        ACTIVE = true;
        try {
            setupShadowViewport();
            // Copied into a new Matrix4f so that later changes to the pose stack cannot alter
            // MODELVIEW.
            MODELVIEW = new Matrix4f(createShadowModelView(sunPathRotation, intervalSize).m_85850_().m_252922_());
            // A negative near or far plane falls back to the map shadow distance, for example
            // distance 160 with nearPlane -1 and farPlane -1 gives near -160 and far 160.
            PROJECTION = GlMapShaderPackRenderer.shadowMatrix(
                    halfPlaneLength,
                    nearPlane < 0 ? -distance : nearPlane,
                    farPlane < 0 ? distance : farPlane,
                    fov
            );
            MapPackTarget.shadowMatrices(MODELVIEW, PROJECTION);
            if (shouldRenderTerrain) map.draw(MODELVIEW, PROJECTION, false);
            // Runs between the two draws, so the copy holds depth from opaque map geometry only.
            earth$stages.copyOpaqueDepth();
            if (shouldRenderTranslucent) map.draw(MODELVIEW, PROJECTION, true);
            earth$generateMipmaps();
            target.m_83947_(true);
            RenderSystem.enableCull();
            earth$stages.composite();
        } finally {
            ACTIVE = wasActive;
            MODELVIEW = oldView;
            PROJECTION = oldProjection;
            target.m_83947_(true);
            RenderSystem.enableCull();
        }
        // Cancelling only after a successful map pass keeps the original world shadow pass from
        // running as well.
        callback.cancel();
    }
}

/*
 * Replaces the legacy Iris shadow pass with a map shadow pass whenever MapPackTarget.shadows()
 * returns a value. The constructor hook builds MapShadowStages from the pipeline and opaque
 * arguments, but only if MapPackTarget.current() is non-null at that moment. renderShadows then
 * builds shadow model-view and projection matrices from the renderer's own settings and publishes
 * them through MapPackTarget.shadowMatrices. It draws opaque and then translucent map geometry,
 * and composites the result. ACTIVE, MODELVIEW and the render system's projection are shared
 * static state, so the pass saves them first and restores them in finally.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;
import io.github.lanlara.xaeroearth.client.render.shaderpack.MapShadowStages;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.nio.FloatBuffer;

import net.minecraft.client.Camera;

import org.lwjgl.system.MemoryStack;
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
@Mixin(targets = "net.coderbot.iris.pipeline.ShadowRenderer", remap = false)
abstract class LegacyMapShadowMixin {
    /**
     * Stays null unless MapPackTarget.current() was set when this renderer was built;
     * renderShadows throws if map shadows are requested while it is still null.
     */
    @Unique
    private MapShadowStages earth$stages;

    @Shadow
    public static boolean ACTIVE;

    @Shadow
    public static Matrix4f MODELVIEW;

    @Shadow
    @Final
    private float sunPathRotation;

    @Shadow
    @Final
    private float intervalSize;

    @Shadow
    @Final
    private float halfPlaneLength;

    /**
     * Null selects the orthographic projection sized by halfPlaneLength; otherwise its value is
     * passed to the perspective projection.
     */
    @Shadow
    @Final
    private Float fov;

    @Shadow
    @Final
    private boolean shouldRenderTerrain;

    @Shadow
    @Final
    private boolean shouldRenderTranslucent;

    @Shadow
    public abstract void setupShadowViewport();

    @Invoker("generateMipmaps")
    public abstract void earth$generateMipmaps();

    /**
     * The mixin binds this to the target's own static method, so this body never runs.
     */
    @Shadow
    public static PoseStack createShadowModelView(float sunPathRotation, float intervalSize) {
        throw new AssertionError();
    }

    /**
     * require = 0 lets the mixin apply even when this constructor signature does not match, in
     * which case the stages stay null.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void earth$captureStages(@Coerce Object parent, @Coerce Object directives, @Coerce Object pipeline,
                                     @Coerce Object opaque, @Coerce Object cutout, boolean hand,
                                     CallbackInfo callback) {
        if (MapPackTarget.current() != null) {
            earth$stages = new MapShadowStages(pipeline, opaque);
        }
    }

    @Inject(method = "renderShadows", at = @At("HEAD"), cancellable = true)
    private void earth$mapShadows(@Coerce Object levelRenderer, Camera camera,
                                  CallbackInfo callback) throws Throwable {
        var shadows = MapPackTarget.shadows();
        // Returning without cancelling leaves Iris to render its own shadows.
        if (shadows == null) return;

        if (earth$stages == null) {
            throw new IllegalStateException("Missing legacy Iris map shadow stages");
        }
        // Disabled stages cancel the whole shadow pass, so Iris' own pass is skipped as well.
        if (!earth$stages.enabled()) {
            callback.cancel();
            return;
        }

        // Iris' matrix helpers are looked up reflectively since the legacy class may be absent
        if (earth$ortho == null) {
            // Resolved once and cached in the static handles shared by every instance; getMethod
            // finds only public methods.
            Class<?> matrices = Class.forName("net.coderbot.iris.shadows.ShadowMatrices");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            earth$ortho = lookup.unreflect(matrices.getMethod("createOrthoMatrix", float.class));
            earth$perspective = lookup.unreflect(matrices.getMethod("createPerspectiveMatrix", float.class));
        }

        RenderTarget main = MapPackTarget.current();
        // Saved before any change so that finally can restore them even if a draw or an invoke
        // throws.
        Matrix4f oldModelView = MODELVIEW;
        Matrix4f oldProjection = RenderSystem.m_157192_();
        boolean oldActive = ACTIVE;
        ACTIVE = true;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            MODELVIEW = createShadowModelView(sunPathRotation, intervalSize).m_85850_().m_85861_();
            float[] projection = fov == null
                    ? (float[]) earth$ortho.invoke(halfPlaneLength)
                    : (float[]) earth$perspective.invoke(fov.floatValue());
            RenderSystem.m_157425_(new Matrix4f(projection));

            // This buffer belongs to the stack frame and becomes invalid when the try block exits,
            // so its contents are copied into a JOML matrix while still inside it.
            FloatBuffer modelView = stack.mallocFloat(16);
            MODELVIEW.m_27650_(modelView);

            org.joml.Matrix4f view = new org.joml.Matrix4f().set(modelView);
            org.joml.Matrix4f proj = new org.joml.Matrix4f().set(projection);
            MapPackTarget.shadowMatrices(view, proj);

            setupShadowViewport();
            if (shouldRenderTerrain) shadows.draw(view, proj, false);
            // Runs between the two draws and runs even when terrain drawing is turned off.
            earth$stages.copyOpaqueDepth();
            if (shouldRenderTranslucent) shadows.draw(view, proj, true);
            earth$generateMipmaps();
            main.m_83947_(true);
            RenderSystem.m_69481_();
            earth$stages.composite();
        } finally {
            ACTIVE = oldActive;
            MODELVIEW = oldModelView;
            RenderSystem.m_157425_(oldProjection);
            // Repeats the two calls from the end of the try block so they also run when the pass
            // throws.
            main.m_83947_(true);
            RenderSystem.m_69481_();
        }
        // Reached only after a completed pass; an exception propagates out before the original
        // method is cancelled.
        callback.cancel();
    }

    @Unique
    private static MethodHandle earth$ortho;

    @Unique
    private static MethodHandle earth$perspective;
}

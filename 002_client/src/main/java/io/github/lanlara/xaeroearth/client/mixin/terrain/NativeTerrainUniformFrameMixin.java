/*
 * Wraps two calls inside the terrain renderer's drawMeshes. The end of the dynamic uniform frame
 * is forwarded only when NativeUniformFrameScope.rotate allows it for that storage, so a skipped
 * call leaves the storage in its current frame. After each pipeline is set on the pass, the
 * current ProjectedDrawCoverage clip, when present, is applied as a scissor rectangle.
 */
package io.github.lanlara.xaeroearth.client.mixin.terrain;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeUniformFrameScope;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedDrawCoverage;

import net.minecraft.client.renderer.DynamicUniformStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = KuiNativeTerrainRenderer.class, remap = false)
abstract class NativeTerrainUniformFrameMixin {
    /**
     * Ends the dynamic uniform frame only when the frame scope allows the
     * storage to rotate.
     */
    @WrapOperation(
            method = "drawMeshes",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/DynamicUniformStorage;endFrame()V"))
    private void earth$uniformFrame(
            DynamicUniformStorage<?> storage,
            Operation<Void> original) {
        // rotate is asked on every endFrame call, so whether the frame advances is decided per
        // call and per storage.
        if (NativeUniformFrameScope.rotate(storage)) {
            original.call(storage);
        }
    }

    /**
     * Restricts the pass to the projected draw's clip rectangle, if one is set.
     */
    @WrapOperation(
            method = "drawMeshes",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderPass;setPipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;)V"))
    private void earth$clipToMissingImage(
            RenderPass pass,
            RenderPipeline pipeline,
            Operation<Void> original) {
        // The pipeline is set first and the scissor enabled afterwards on the same pass; a null
        // clip leaves scissoring untouched.
        original.call(pass, pipeline);
        ProjectedDrawCoverage.Clip clip = ProjectedDrawCoverage.currentClip();
        if (clip != null) {
            pass.enableScissor(clip.x(), clip.y(), clip.width(), clip.height());
        }
    }
}

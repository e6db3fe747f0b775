/*
 * Swaps in the shader pack's terrain pipeline when drawMeshes sets its pipeline, and binds the
 * lightmap for it. When terrainPipeline returns null, the renderer's own pipeline is used and no
 * lightmap is bound.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.render.shaderpack.NativeMapShaderPackRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = KuiNativeTerrainRenderer.class, remap = false)
abstract class NativePackTerrainMixin {
    @WrapOperation(method = "drawMeshes", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;setPipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;)V"))
    private void earth$packPipeline(RenderPass pass, RenderPipeline pipeline, Operation<Void> original) {
        RenderPipeline mapped = NativeMapShaderPackRenderer.terrainPipeline();
        original.call(pass, mapped == null ? pipeline : mapped);
        // The lightmap is bound only after the mapped pipeline is set on the pass, since it
        // belongs to that pipeline.
        if (mapped != null) {
            NativeMapShaderPackRenderer.bindLightmap(pass);
        }
    }

}

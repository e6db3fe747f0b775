/*
 * Routes each drawFromBuffers call made inside GlCommandEncoder.executeDraw through
 * NativeMapShaderPackRenderer.submitMaterial. The original draw, with all of its arguments
 * captured, is wrapped in a runnable. Whether and when it runs is decided by submitMaterial.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.opengl.GlRenderPipeline;

import io.github.lanlara.xaeroearth.client.render.shaderpack.NativeMapShaderPackRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlCommandEncoder", remap = false)
abstract class NativePackMaterialDrawMixin {
    @WrapOperation(method = "executeDraw", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlCommandEncoder;drawFromBuffers(Lcom/mojang/blaze3d/opengl/GlRenderPass;IIILcom/mojang/blaze3d/IndexType;Lcom/mojang/blaze3d/opengl/GlRenderPipeline;II)V"))
    private void earth$mapMaterial(@Coerce Object encoder, @Coerce Object pass, int baseVertex, int first, int count, IndexType index, GlRenderPipeline pipeline, int instances, int firstInstance, Operation<Void> original) {
        // If submitMaterial never calls the runnable, the draw is not issued at all.
        NativeMapShaderPackRenderer.submitMaterial(() -> original.call(encoder, pass, baseVertex, first, count, index, pipeline, instances, firstInstance));
    }
}

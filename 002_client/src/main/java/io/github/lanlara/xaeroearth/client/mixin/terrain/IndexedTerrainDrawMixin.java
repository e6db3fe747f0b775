/*
 * Adapts the terrain renderer's mesh drawing to a second vertex layout and to indexed quad
 * drawing. Both wrappers run inside drawMeshes and read the captured GpuMesh's IndexedDetailedMesh
 * flag. The vertex wrapper may swap in a buffer supplied by NativeMapShaderPackRenderer and
 * rescale the slice from a 32-byte to a 52-byte stride. The draw wrapper binds a chunk mask for
 * each draw and turns indexed meshes into indexed draws over the shared sequential quad index
 * buffer.
 */
package io.github.lanlara.xaeroearth.client.mixin.terrain;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.IndexedDetailedMesh;
import io.github.lanlara.xaeroearth.client.render.shaderpack.NativeMapShaderPackRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = KuiNativeTerrainRenderer.class, remap = false)
abstract class IndexedTerrainDrawMixin {
    @WrapOperation(
            method = "drawMeshes",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderPass;setVertexBuffer(ILcom/mojang/blaze3d/buffers/GpuBufferSlice;)V"))
    private void earth$terrainLighting(
            RenderPass pass,
            int slot,
            GpuBufferSlice slice,
            Operation<Void> original,
            @Local KuiNativeTerrainRenderer.GpuMesh mesh) {
        boolean indexed = ((IndexedDetailedMesh) (Object) mesh).earth$indexed();
        GpuBuffer buffer = NativeMapShaderPackRenderer.terrainVertexBuffer(slice.buffer(), indexed);
        // A returned buffer identical to the slice's own buffer means no substitute applies, so
        // the original slice is bound unchanged.
        if (buffer == slice.buffer()) {
            original.call(pass, slot, slice);
            return;
        }
        // Offset and length must be whole 32-byte vertices: offset 64 and length 320 cover
        // vertices 2 to 11 and become offset 104 and length 520.
        if (slice.offset() % 32L != 0L || slice.length() % 32L != 0L) {
            throw new IllegalStateException("Iris terrain vertex slice is not aligned to the KUI format");
        }
        // Converts the 32-byte vertex range into the matching 52-byte vertex range.
        original.call(pass, slot, buffer.slice(slice.offset() / 32L * 52L, slice.length() / 32L * 52L));
    }

    @WrapOperation(
            method = "drawMeshes",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderPass;draw(IIII)V"))
    private void earth$draw(
            RenderPass pass,
            int indexCount,
            int instanceCount,
            int baseIndex,
            int baseVertex,
            Operation<Void> original,
            @Local KuiNativeTerrainRenderer.GpuMesh mesh,
            @Local KuiNativeTerrainRenderer.Draw draw) {
        // This runs before the indexed check, so non-indexed meshes get the chunk mask too.
        NativeMapShaderPackRenderer.bindChunkMask(pass, draw);
        if (!((IndexedDetailedMesh) (Object) mesh).earth$indexed()) {
            original.call(pass, indexCount, instanceCount, baseIndex, baseVertex);
            return;
        }
        RenderSystem.AutoStorageIndexBuffer sequential =
                RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        // Sizes the shared quad index buffer for baseIndex + indexCount indices so the requested
        // index range fits inside it.
        GpuBuffer indices = sequential.getBuffer(baseIndex + indexCount);
        pass.setIndexBuffer(indices, sequential.type());
        pass.drawIndexed(indexCount, instanceCount, baseIndex, 0, baseVertex);
    }
}

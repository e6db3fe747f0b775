/*
 * Exposes the GpuMesh constructor as a static factory through a Mixin invoker, so callers can
 * build meshes from a vertex buffer, index counts, byte size and vertical bounds.
 */
package io.github.lanlara.xaeroearth.client.mixin.terrain;

import com.mojang.blaze3d.buffers.GpuBuffer;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = KuiNativeTerrainRenderer.GpuMesh.class, remap = false)
public interface NativeTerrainMeshFactory {
    @Invoker("<init>")
    static KuiNativeTerrainRenderer.GpuMesh earth$mesh(
            GpuBuffer vertexBuffer,
            int indexCount,
            int firstTranslucentIndex,
            int translucentTextureId,
            long gpuBytes,
            float minWorldY,
            float maxWorldY) {
        // Mixin replaces this body when the invoker is applied.
        throw new AssertionError();
    }
}

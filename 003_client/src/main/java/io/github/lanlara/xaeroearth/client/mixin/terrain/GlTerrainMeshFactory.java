/*
 * Gives other code a way to build GpuMesh instances through their constructor.
 */
package io.github.lanlara.xaeroearth.client.mixin.terrain;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = KuiNativeTerrainRenderer.GpuMesh.class, remap = false)
public interface GlTerrainMeshFactory {
    /**
     * Arguments pass straight to the GpuMesh constructor in this order; the body is replaced at
     * load time.
     */
    @Invoker("<init>")
    static KuiNativeTerrainRenderer.GpuMesh earth$mesh(
            int vao, int buffer, int count, int translucentAlphaStart,
            int translucentCount, long byteSize, float bottom, float top
    ) {
        throw new AssertionError();
    }
}

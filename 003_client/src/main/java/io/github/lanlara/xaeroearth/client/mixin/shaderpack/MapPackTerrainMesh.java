/*
 * Exposes three private fields of KuiNativeTerrainRenderer.GpuMesh through mixin-generated
 * getters: buffer as earth$vertices, the translucent start index, and the deleted flag.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = KuiNativeTerrainRenderer.GpuMesh.class, remap = false)
public interface MapPackTerrainMesh {
    @Accessor("buffer")
    int earth$vertices();

    @Accessor("translucentStart")
    int earth$translucentStart();

    @Accessor("deleted")
    boolean earth$deleted();
}

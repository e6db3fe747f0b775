/*
 * Adds a per-mesh indexed flag to GpuMesh through IndexedDetailedMesh; it starts false,
 * earth$enableIndices only turns it on, and the terrain draw wrappers read it to choose indexed
 * drawing.
 */
package io.github.lanlara.xaeroearth.client.mixin.terrain;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.IndexedDetailedMesh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = KuiNativeTerrainRenderer.GpuMesh.class, remap = false)
abstract class IndexedTerrainMeshMixin implements IndexedDetailedMesh {
    @Unique
    private boolean earth$indexed;

    @Override
    public boolean earth$indexed() {
        return this.earth$indexed;
    }

    @Override
    public void earth$enableIndices() {
        this.earth$indexed = true;
    }
}

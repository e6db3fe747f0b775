/*
 * Block view over a snapshot that also computes map colours for surface blocks, with its height
 * range starting at minY scaled by the vertical step.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

import io.github.lanlara.kltytonui.chunkmap.ChunkMapSnapshot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

final class SnapshotSurfaceView extends SnapshotBlockView {
    SnapshotSurfaceView(ChunkMapSnapshot snapshot) {
        super(snapshot);
    }

    @Override
    public int m_141937_() {
        return snapshot.minY() * snapshot.verticalStep();
    }

    /**
     * Takes the block's map colour for this view and position. If the snapshot has a biome tint at
     * cell x, z, three specific map colours are swapped for the tint's grass, foliage and water
     * colours. Other colours, and cells without a tint, keep the base value.
     */
    int color(BlockState state, BlockPos pos, int x, int z) {
        MapColor mapColor = state.m_284242_(this, pos);
        int color = mapColor.f_283871_;
        ChunkMapSnapshot.BiomeTint biome = snapshot.biome(x, z);
        if (biome != null) {
            if (mapColor == MapColor.f_283824_) color = biome.grass();
            else if (mapColor == MapColor.f_283915_) color = biome.foliage();
            else if (mapColor == MapColor.f_283864_) color = biome.water();
        }
        return color;
    }
}

package io.github.lanlara.xaeroearth.client.chunkmap.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** The biomes of a width x depth area from (originX, originZ), blended over radius columns. */
public record BiomeTintSnapshot(int radius, int originX, int originZ, int width, int depth, Biomes biomes) {
    /**
     * Positions may lie outside the area when the blend radius reaches past its edges.
     */
    public interface Biomes {
        Holder<Biome> getBiome(BlockPos pos);
    }
}

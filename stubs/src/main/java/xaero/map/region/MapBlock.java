// Stand-in for Xaero's World Map block: a column's top block state, its height and its biome.
package xaero.map.region;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class MapBlock {
    private final BlockState state;
    private final int height;
    private final ResourceKey<Biome> biome;

    public MapBlock(BlockState state, int height, ResourceKey<Biome> biome) {
        this.state = state;
        this.height = height;
        this.biome = biome;
    }

    public BlockState getState() {
        return state;
    }

    public int getHeight() {
        return height;
    }

    public ResourceKey<Biome> getBiome() {
        return biome;
    }
}

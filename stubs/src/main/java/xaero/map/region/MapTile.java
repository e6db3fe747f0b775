// Stand-in for Xaero's World Map tile: one chunk's 16 by 16 columns, mapped from a loaded level chunk.
package xaero.map.region;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class MapTile {
    /** The stand-in level has one biome. */
    private static final ResourceKey<Biome> PLAINS = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "plains"));
    private final MapBlock[] blocks = new MapBlock[256];

    /**
     * The top block of each column: on the surface the highest one; on a cave layer the highest one with air above
     * it below the layer's start. Null when the level has not loaded the chunk.
     */
    static MapTile map(Level level, int caveLayer, int chunkX, int chunkZ) {
        if (!level.m_7726_().m_5563_(chunkX, chunkZ)) return null;
        int top = caveLayer == Integer.MAX_VALUE ? 319 : MapLayer.caveStart(caveLayer);
        MapTile tile = new MapTile();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 256; i++) {
            int x = (chunkX << 4) + (i & 15), z = (chunkZ << 4) + (i >> 4);
            BlockState state = null;
            int y = top;
            boolean air = caveLayer == Integer.MAX_VALUE;
            for (; y >= -64; y--) {
                BlockState here = level.m_8055_(pos.m_122178_(x, y, z));
                if (here.m_60795_()) air = true;
                else if (air) {
                    state = here;
                    break;
                }
            }
            tile.blocks[i] = state == null ? null : new MapBlock(state, y, PLAINS);
        }
        return tile;
    }

    /** Null for a column with nothing mapped. */
    public MapBlock getBlock(int x, int z) {
        return blocks[(z << 4) + x];
    }
}

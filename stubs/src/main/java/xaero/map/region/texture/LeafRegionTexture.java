// Stand-in for Xaero's World Map texture of one tile chunk: 64 by 64 RGBA texels, each a column's map colour
// tinted by its biome and shaded against the column north of it, as Xaero shades; clear where nothing is mapped; the
// highlighters' colours laid over them.
package xaero.map.region.texture;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.MapColor;
import org.lwjgl.BufferUtils;
import xaero.map.highlight.DimensionHighlighterHandler;
import xaero.map.pool.buffer.PoolTextureDirectBufferUnit;
import xaero.map.region.MapBlock;
import xaero.map.region.MapTile;
import xaero.map.region.MapTileChunk;

public class LeafRegionTexture extends RegionTexture<LeafRegionTexture> {
    /** The stand-in world's one biome, as its registry has it. */
    private static final Biome PLAINS = new Biome(0x91BD59, 0x77AB2F, 0x3F76E4);
    private final MapTileChunk tileChunk;

    public LeafRegionTexture(MapTileChunk tileChunk) {
        this.tileChunk = tileChunk;
        colorBuffer = BufferUtils.createByteBuffer(64 * 64 * 4);
        for (int z = 0; z < 64; z++)
            for (int x = 0; x < 64; x++) {
                MapBlock block = block(x, z);
                if (block == null) continue;
                MapColor mapColor = block.getState().m_284242_(null, null);
                int color = mapColor == MapColor.f_283824_ ? PLAINS.m_47464_(0, 0) : mapColor == MapColor.f_283915_ ? PLAINS.m_47542_()
                        : mapColor == MapColor.f_283864_ ? PLAINS.m_47560_() : mapColor.f_283871_;
                MapBlock north = z == 0 ? null : block(x, z - 1);
                float shade = north == null || north.getHeight() == block.getHeight() ? 1F : north.getHeight() < block.getHeight() ? 1.1F : 0.85F;
                int at = (z * 64 + x) * 4;
                colorBuffer.put(at, channel(color >> 16, shade)).put(at + 1, channel(color >> 8, shade)).put(at + 2, channel(color, shade)).put(at + 3, (byte) 255);
            }
        if (tileChunk.hasHighlights()) {
            PoolTextureDirectBufferUnit slot = new PoolTextureDirectBufferUnit();
            slot.getDirectBuffer().put(0, colorBuffer, 0, colorBuffer.capacity());
            colorBuffer = applyHighlights(tileChunk.getHighlights(), slot, true).getDirectBuffer();
        }
    }

    private MapBlock block(int x, int z) {
        MapTile tile = tileChunk.getTile(x >> 4, z >> 4);
        return tile == null ? null : tile.getBlock(x & 15, z & 15);
    }

    private static byte channel(int value, float shade) {
        return (byte) Math.min(255, Math.round((value & 255) * shade));
    }

    public MapTileChunk getTileChunk() {
        return tileChunk;
    }

    /** Lets the highlighters colour each of the 4 by 4 chunks into the slot. */
    public PoolTextureDirectBufferUnit applyHighlights(DimensionHighlighterHandler handler, PoolTextureDirectBufferUnit slot, boolean fullReupload) {
        for (int i = 0; i < 16; i++) handler.applyChunkHighlightColors((tileChunk.getX() << 2) + (i & 3), (tileChunk.getZ() << 2) + (i >> 2), slot.getDirectBuffer());
        return slot;
    }
}

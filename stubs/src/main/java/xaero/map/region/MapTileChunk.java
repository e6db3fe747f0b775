// Stand-in for Xaero's World Map tile chunk of 64 by 64 blocks: its 4 by 4 tiles, the texture of their colours and the
// highlighters of its dimension.
package xaero.map.region;

import net.minecraft.world.level.Level;
import xaero.map.highlight.DimensionHighlighterHandler;
import xaero.map.region.texture.LeafRegionTexture;

public class MapTileChunk {
    private final int x, z;
    private final MapTile[] tiles;
    private final DimensionHighlighterHandler highlights;
    private final LeafRegionTexture texture;

    private MapTileChunk(int x, int z, MapTile[] tiles, DimensionHighlighterHandler highlights) {
        this.x = x;
        this.z = z;
        this.tiles = tiles;
        this.highlights = highlights;
        texture = new LeafRegionTexture(this);
    }

    /** Maps the chunk columns the level has loaded; null when it has none. */
    static MapTileChunk map(Level level, DimensionHighlighterHandler highlights, int caveLayer, int x, int z) {
        MapTile[] tiles = new MapTile[16];
        boolean any = false;
        for (int i = 0; i < 16; i++) {
            tiles[i] = MapTile.map(level, caveLayer, (x << 2) + (i & 3), (z << 2) + (i >> 2));
            any |= tiles[i] != null;
        }
        return any ? new MapTileChunk(x, z, tiles, highlights) : null;
    }

    /** In tile chunks of 64 blocks. */
    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public MapTile getTile(int x, int z) {
        return tiles[(z << 2) + x];
    }

    public LeafRegionTexture getLeafTexture() {
        return texture;
    }

    public DimensionHighlighterHandler getHighlights() {
        return highlights;
    }

    /** Whether a highlighter colours one of its 4 by 4 chunks. */
    public boolean hasHighlights() {
        for (int i = 0; i < 16; i++) if (highlights.chunkIsHighlit((x << 2) + (i & 3), (z << 2) + (i >> 2))) return true;
        return false;
    }
}

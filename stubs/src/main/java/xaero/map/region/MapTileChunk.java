// Stand-in for Xaero's World Map tile chunk of 64 by 64 blocks: its 4 by 4 tiles and the texture of their colours.
package xaero.map.region;

import net.minecraft.world.level.Level;
import xaero.map.region.texture.LeafRegionTexture;

public class MapTileChunk {
    private final int x, z;
    private final MapTile[] tiles;
    private final LeafRegionTexture texture;

    private MapTileChunk(int x, int z, MapTile[] tiles) {
        this.x = x;
        this.z = z;
        this.tiles = tiles;
        texture = new LeafRegionTexture(this);
    }

    /** Maps the chunk columns the level has loaded; null when it has none. */
    static MapTileChunk map(Level level, int caveLayer, int x, int z) {
        MapTile[] tiles = new MapTile[16];
        boolean any = false;
        for (int i = 0; i < 16; i++) {
            tiles[i] = MapTile.map(level, caveLayer, (x << 2) + (i & 3), (z << 2) + (i >> 2));
            any |= tiles[i] != null;
        }
        return any ? new MapTileChunk(x, z, tiles) : null;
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

    /** No highlighter marks chunks in the stand-in. */
    public boolean hasHighlights() {
        return false;
    }
}

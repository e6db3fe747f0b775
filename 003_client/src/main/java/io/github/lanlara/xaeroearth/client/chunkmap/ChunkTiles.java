package io.github.lanlara.xaeroearth.client.chunkmap;

/** The map's model tiles: 32 by 32 blocks, two chunks each way. */
public final class ChunkTiles {
    /**
     * Tile units: a tile's corner block is (x * 32, z * 32), and its chunks are x * 2 and x * 2 +
     * 1 each way.
     */
    public record Tile(int x, int z) {
    }

    /**
     * A baked tile: its model bytes (DetailedGeometry's form) and the top block height of each of
     * its 32 x 32 columns, x fastest, Short.MIN_VALUE where the map knows none.
     */
    public record NativeTile(byte[] model, short[] heights) {
    }

    private ChunkTiles() {
    }
}

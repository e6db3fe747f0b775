package io.github.lanlara.xaeroearth.client.chunkmap;

import io.github.lanlara.kltytonui.chunkmap.ChunkMapSnapshot;
import io.github.lanlara.xaeroearth.client.chunkmap.biome.BiomeTintSnapshot;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The model tiles of one map (world, dimension, subworld and cave layer), baked from what the map
 * knows and kept while their content key stays the same. Its projected images are cached on disk.
 */
public final class NativeTileSession implements ChunkTileSource, AutoCloseable {
    /** Tiles kept, least recently asked for dropped first. */
    private static final int MAX_TILES = 512;
    /** A tile and a one-block border each way. */
    public static final int SPAN = 34;

    /** What a tile's bake takes: its blocks, their biomes (null for none known) and its column heights. */
    public record Bake(ChunkMapSnapshot snapshot, BiomeTintSnapshot biomes, short[] heights) {
    }

    /**
     * One bake per tile, tagged with the content key it was started for, so a changed key can be
     * told apart from a repeat request.
     */
    private record Baking(String contentKey, CompletableFuture<ChunkTiles.NativeTile> tile) {
    }

    private final ActiveMapResources resources;
    private final int minY, maxY;
    private final Path cacheDirectory;
    /**
     * Access order, so lookups in request, contentKey and tile all count as use. Once more than
     * MAX_TILES are held, the least recently used one is dropped.
     */
    private final LinkedHashMap<ChunkTiles.Tile, Baking> tiles = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ChunkTiles.Tile, Baking> eldest) {
            if (size() <= MAX_TILES) return false;
            // The dropped tile's bake is cancelled without interrupting it, and nothing here
            // refers to it again.
            eldest.getValue().tile().cancel(false);
            return true;
        }
    };

    public NativeTileSession(ActiveMapResources resources, int minY, int maxY, Path cacheDirectory) {
        this.resources = resources;
        this.minY = minY;
        this.maxY = maxY;
        this.cacheDirectory = cacheDirectory;
    }

    /** Bit i is set when the map knows a column of the tile's chunk at x half i &amp; 1, z half i &gt;&gt; 1. */
    public static int availableMask(short[] heights) {
        int mask = 0;
        // Expects the 32 x 32 inner heights, x fastest, with Short.MIN_VALUE for unknown columns.
        // i & 31 is x and i >> 9 is z / 16, so x = 24, z = 18 (i = 600) sets bit 3, value 8.
        for (int i = 0; i < heights.length; i++) if (heights[i] != Short.MIN_VALUE) mask |= 1 << ((i & 31) >> 4 | (i >> 9) << 1);
        return mask;
    }

    /**
     * The bake of a tile from the map's columns over its bordered area (SPAN x SPAN, x fastest;
     * null states where the map knows nothing). A column stands from just above its lowest
     * neighbour up to its top, so cliffs get their sides.
     */
    public static Bake bake(ChunkTiles.Tile tile, BlockState[] states, short[] heights, Holder<Biome>[] biomes, int ceiling) {
        // The area starts one block before the tile on each axis, so tile x = 2 gives originX =
        // 63.
        int originX = tile.x() * 32 - 1, originZ = tile.z() * 32 - 1;
        int[] from = new int[SPAN * SPAN];
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        Holder<Biome> any = null;
        for (int i = 0; i < from.length; i++) {
            if (states[i] == null) continue;
            // Heights are clamped to ceiling - 1 wherever they are read, so no run reaches the
            // ceiling.
            int top = Math.min(heights[i], ceiling - 1), x = i % SPAN, z = i / SPAN;
            from[i] = top;
            for (int side = 0; side < 4; side++) {
                int nx = x + (side == 0 ? -1 : side == 1 ? 1 : 0), nz = z + (side == 2 ? -1 : side == 3 ? 1 : 0);
                // Only known neighbours inside the area lower the start. A column at 70 beside one
                // at 64 starts at 65, and a column with no lower neighbour is a single block.
                if (nx >= 0 && nz >= 0 && nx < SPAN && nz < SPAN && states[nz * SPAN + nx] != null)
                    from[i] = Math.min(from[i], Math.min(heights[nz * SPAN + nx], ceiling - 1) + 1);
            }
            low = Math.min(low, from[i]);
            // high is one above the tallest top, which matches the run ends added below.
            high = Math.max(high, top + 1);
            // The first column with a biome becomes the fallback. If no known column has a biome,
            // the bake is empty even when blocks are known.
            if (any == null) any = biomes[i];
        }
        short[] inner = new short[32 * 32];
        for (int i = 0; i < inner.length; i++) {
            // Skips the border, so inner index 0 maps to bordered column SPAN + 1 = 35.
            int column = (i / 32 + 1) * SPAN + i % 32 + 1;
            inner[i] = states[column] == null ? Short.MIN_VALUE : (short) Math.min(heights[column], ceiling - 1);
        }
        // An empty snapshot with a height range of 0 to 1 and no tint data.
        if (any == null) return new Bake(ChunkMapSnapshot.builder(originX, originZ, SPAN, SPAN, 1, 0, 1).build(), null, inner);
        ChunkMapSnapshot.Builder snapshot = ChunkMapSnapshot.builder(originX, originZ, SPAN, SPAN, 1, low, high);
        for (int i = 0; i < from.length; i++) {
            if (states[i] == null) continue;
            snapshot.setBiome(i % SPAN, i / SPAN, biomes[i], originX + i % SPAN, originZ + i / SPAN);
            snapshot.addRun(i % SPAN, i / SPAN, from[i], Math.min(heights[i], ceiling - 1) + 1, states[i]);
        }
        Holder<Biome> fallback = any;
        // Tint lookups outside the area are clamped to its nearest edge column, and columns
        // without a biome use the fallback.
        BiomeTintSnapshot tints = new BiomeTintSnapshot(BiomeBlendOptions.radius(), originX, originZ, SPAN, SPAN, pos -> {
            int x = Math.max(0, Math.min(SPAN - 1, pos.m_123341_() - originX));
            int z = Math.max(0, Math.min(SPAN - 1, pos.m_123343_() - originZ));
            return biomes[z * SPAN + x] == null ? fallback : biomes[z * SPAN + x];
        });
        return new Bake(snapshot.build(), tints, inner);
    }

    /** Bakes the tile for this content unless its bake for it is already under way or done. */
    public synchronized void request(ChunkTiles.Tile tile, String contentKey, Supplier<Bake> input) {
        Baking entry = tiles.get(tile);
        // The same key is never baked twice, even if its earlier bake failed or was cancelled.
        if (entry != null && entry.contentKey().equals(contentKey)) return;
        if (entry != null) entry.tile().cancel(false);
        // put may evict the least recently used tile and cancel its bake.
        tiles.put(tile, new Baking(contentKey, resources.renderer().thenCompose(renderer -> renderer.renderTile(input))));
    }

    @Override
    public int minY() {
        return minY;
    }

    @Override
    public int maxY() {
        return maxY;
    }

    @Override
    public synchronized String contentKey(ChunkTiles.Tile tile) {
        Baking entry = tiles.get(tile);
        return entry == null ? null : entry.contentKey();
    }

    /** Null until the tile's bake is done. */
    @Override
    public synchronized ChunkTiles.NativeTile tile(ChunkTiles.Tile tile) {
        Baking entry = tiles.get(tile);
        // A failed or cancelled bake reads as not ready. join cannot block because the future is
        // already done.
        return entry == null || !entry.tile().isDone() || entry.tile().isCompletedExceptionally() ? null : entry.tile().join();
    }

    @Override
    public boolean persistentCache() {
        return true;
    }

    @Override
    public Path projectedCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public String projectedResourceKey() {
        return NativeChunkIdentity.MODEL_FORMAT + NativeChunkIdentity.CACHE_SUFFIX;
    }

    @Override
    public synchronized void close() {
        // Cancels every bake under way. A request after close starts a new one.
        for (Baking entry : tiles.values()) entry.tile().cancel(false);
        tiles.clear();
    }
}

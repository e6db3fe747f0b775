/*
 * Describes a source of chunk map tiles. For each tile it names the current content key, supplies
 * native tile data and optional fragments, and reports vertical bounds and whether its cache
 * persists. contains checks a key against the main key and then against each fragment. geometry
 * decodes native data only when the requested key is still the tile's current key. The projection,
 * atlas, cache-directory, biome and metadata hooks default to null, zero or doing nothing, so an
 * implementation overrides only what it supports.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

import io.github.lanlara.xaeroearth.client.chunkmap.geometry.DetailedGeometry;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.AnimatedAtlas;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public interface ChunkTileSource {
    record Geometry(DetailedGeometry mesh, int mask) {
    }

    record ProjectionMetadata(DetailedGeometry.Bounds bounds, boolean animated, boolean translucent,
                              DetailedGeometry.Bounds animatedBounds) {
        /**
         * Leaves animatedBounds null, for sources with no separate animated bounds.
         */
        public ProjectionMetadata(DetailedGeometry.Bounds bounds, boolean animated, boolean translucent) {
            this(bounds, animated, translucent, null);
        }
    }

    record Fragment(String contentKey, int mask) {
    }

    int minY();

    int maxY();

    String contentKey(ChunkTiles.Tile tile);
    /**
     * By default reports all four low bits as set.
     */
    default int validatedMask(ChunkTiles.Tile tile) {
        return 15;
    }
    default List<Fragment> fragments(ChunkTiles.Tile tile) {
        return List.of();
    }

    /**
     * With the default empty fragment list, only the tile's main content key can match.
     */
    default boolean contains(ChunkTiles.Tile tile, String contentKey) {
        if (contentKey.equals(contentKey(tile))) {
            return true;
        }
        for (Fragment fragment : fragments(tile)) {
            if (contentKey.equals(fragment.contentKey())) {
                return true;
            }
        }
        return false;
    }

    ChunkTiles.NativeTile tile(ChunkTiles.Tile tile);
    default Geometry geometry(ChunkTiles.Tile tile, String contentKey) throws IOException {
        ChunkTiles.NativeTile data = tile(tile);
        // A missing tile, or a key that no longer matches the tile's current key, yields null
        // rather than stale geometry.
        if (data == null || !contentKey.equals(contentKey(tile))) {
            return null;
        }
        return new Geometry(DetailedGeometry.decode(data.model()),
                NativeTileSession.availableMask(data.heights()));
    }
    boolean persistentCache();

    default AnimatedAtlas animatedAtlas() {
        return null;
    }

    default Path projectedCacheDirectory() {
        return null;
    }

    default String projectedResourceKey() {
        return null;
    }

    default ProjectionMetadata projectionMetadata(ChunkTiles.Tile tile, String contentKey) {
        return null;
    }

    default int projectionMask(ChunkTiles.Tile tile, String contentKey) {
        return 0;
    }

    default Holder<Biome> cachedBiome(
            BlockPos pos) {
        return null;
    }

    default void rememberProjectionMetadata(String contentKey, ChunkTiles.Tile tile,
                                            ProjectionMetadata metadata) {
    }
}

package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTiles;

import java.util.Map;

/** Per tile, what the projected images already cover this frame (ProjectedTerrain.preflight's flag bits). */
public record ProjectionPreflight(Map<ChunkTiles.Tile, Integer> flags) {
    /**
     * Shared instance with an empty immutable map, meaning no tile has projected coverage.
     */
    public static final ProjectionPreflight NONE = new ProjectionPreflight(Map.of());
}

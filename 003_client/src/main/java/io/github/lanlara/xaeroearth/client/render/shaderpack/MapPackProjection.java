/*
 * Builds shader-pack view and projection matrices for a virtual camera pulled in toward a 64-block
 * focus distance, and estimates a render distance that covers the terrain.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.TerrainDetail;

import org.joml.Matrix4f;

public record MapPackProjection(Matrix4f view, Matrix4f projection, float viewScale) {
    private static final float OPTICAL_FOCUS_DISTANCE = 64F;

    /** Scales the view and projection by one shared virtual-camera factor. */
    public static MapPackProjection of(MapCamera camera, Matrix4f view, Matrix4f projection) {
        if (camera.mode().equals("street")) return new MapPackProjection(view, projection, 1F);
        // Scaling view by s and projection by 1/s leaves projection times view unchanged. An eye
        // offset of 256 gives s = 0.25, and offsets up to 64 give 1.
        float scale = Math.min(1F, OPTICAL_FOCUS_DISTANCE / camera.eyeOffset().length());
        return new MapPackProjection(
                new Matrix4f().scaling(scale).mul(view),
                new Matrix4f(projection).scale(1F / scale),
                scale);
    }

    /** Applies the same virtual-camera scale to draw matrices independent of projection. */
    public Matrix4f scaleModelView(Matrix4f modelView) {
        return new Matrix4f().scaling(viewScale).mul(modelView);
    }

    /**
     * Street mode returns 0. The horizontal reach is the detail radius plus 12 plus the 32-by-32
     * diagonal, about 45.25. The vertical reach is terrain height plus how far the camera sits
     * outside it: minY -64, maxY 320 and camera y 400 give 384 + 80 = 464.
     */
    public static int renderDistance(MapCamera camera, ChunkTileSource chunkSource) {
        if (camera.mode().equals("street")) return 0;
        double horizontal = TerrainDetail.radius(camera.pixelsPerBlock(), Double.POSITIVE_INFINITY)
                + 12.0 + Math.hypot(32.0, 32.0);
        double vertical = 0D;
        if (chunkSource != null) {
            int bottom = chunkSource.minY();
            int top = chunkSource.maxY();
            double outside = Math.max(0D, Math.max(bottom - camera.y(), camera.y() - top));
            vertical = (double) top - bottom + outside;
        }
        // Extra margin beyond the terrain extent
        return (int) Math.ceil(Math.hypot(horizontal, vertical) * 1.5D);
    }
}

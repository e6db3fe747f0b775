/*
 * Chooses the pixel rectangle that shader-pack rasters cover. It is the full framebuffer for
 * normal views; for minimaps it is a box around the view, with a camera and projection rebased to
 * it.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import org.joml.Matrix4f;

/**
 * Pack rasters cover a pixel-aligned virtual region. Minimap views keep their
 * terrain camera center while using a region bounded around the view.
 */
record MapPackRegion(MapCamera camera, int x, int bottom, int width, int height) {
    private static final int EDGE_PIXELS = 16;

    static MapPackRegion of(MapCamera destination, int framebufferWidth, int framebufferHeight) {
        if (!destination.minimap()) return new MapPackRegion(
                destination, 0, 0, framebufferWidth, framebufferHeight);
        final int edge = EDGE_PIXELS;
        // View size plus 16 pixels per side plus one, capped at the camera size: a 200-pixel view
        // in an 800-pixel camera gives 233.
        int width = Math.min(destination.width(), destination.viewWidth() + edge * 2 + 1);
        int height = Math.min(destination.height(), destination.viewHeight() + edge * 2 + 1);
        if (width == destination.width() && height == destination.height()) {
            return new MapPackRegion(destination, 0, 0, width, height);
        }
        int x = start(destination.viewX(), destination.width() - width);
        int top = start(destination.viewY(), destination.height() - height);
        var regional = new MapCamera(destination.x(), destination.y(), destination.z(),
                destination.pixelsPerBlock(), destination.yaw(), destination.angle(),
                destination.mode(), width, height, destination.unit(),
                destination.fieldOfView(), destination.viewWidth(), destination.viewHeight(),
                destination.viewX() - x, destination.viewY() - top,
                destination.roll(), destination.matchPlanarFootprint(), true);
        // Converts the top-based row to a bottom-based row, as GL viewports expect.
        return new MapPackRegion(regional, x, destination.height() - top - height, width, height);
    }

    /**
     * floor(wanted) - 16, clamped so the region stays inside the camera.
     */
    private static int start(double wanted, int last) {
        return Math.max(0, Math.min(last, (int) Math.floor(wanted) - EDGE_PIXELS));
    }

    /**
     * Returned unchanged when the region kept the destination camera. Otherwise, with destination
     * width W, region x and width w, x_region = x_ndc * W / w + (W - 2x - w) / w. This makes the
     * region's part of destination clip space fill the region raster.
     */
    Matrix4f projection(MapCamera destination, Matrix4f projection) {
        if (destination == camera) return projection;
        return new Matrix4f()
                .translation((destination.width() - 2F * x - width) / width,
                        (destination.height() - 2F * bottom - height) / height, 0F)
                .scale((float) destination.width() / width,
                        (float) destination.height() / height, 1F)
                .mul(projection);
    }
}

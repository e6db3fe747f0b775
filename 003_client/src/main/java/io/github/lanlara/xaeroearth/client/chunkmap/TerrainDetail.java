/*
 * Turns map zoom and user preferences into the radius of detailed terrain around a focus point. It
 * also tests square cells against that radius and picks a detail level and a power-of-two capture
 * scale.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

import io.github.lanlara.xaeroearth.client.EarthPreferences;

public final class TerrainDetail {
    private TerrainDetail() {
    }

    public static double radius(double pixelsPerBlock, double viewportRadius) {
        return radius(pixelsPerBlock, viewportRadius, 0.0625D, 0.1875D);
    }

    public static double provisionalRadius(double pixelsPerBlock, double viewportRadius) {
        return radius(pixelsPerBlock, viewportRadius, 0.125D, 0.375D);
    }

    private static double radius(double pixelsPerBlock, double viewportRadius, double minimumScale, double range) {
        // Example: pixelsPerBlock 0.15625 gives (0.15625 - 0.0625) / 0.1875 = 0.5. With 256
        // configured and fast mode, the limit is 192, so the radius is 96 unless viewportRadius is
        // smaller.
        double detail = Math.max(0D, Math.min(1D, (pixelsPerBlock - minimumScale) / range));
        int configured = EarthPreferences.ISOMETRIC_DETAIL_DISTANCE.get();
        int limit = fast() ? Math.min(configured, 192) : configured;
        return Math.min(viewportRadius, limit * detail);
    }

    public static boolean fast() {
        return EarthPreferences.FAST_TERRAIN.get();
    }

    public static boolean intersects(double focusX, double focusZ, double radius, double x, double z, int size) {
        if (radius <= 0D) return false;
        // Distance from the focus to the nearest point of the square x to x + size. It is zero
        // when the focus lies inside the square.
        double dx = Math.max(0D, Math.max(x - focusX, focusX - x - size));
        double dz = Math.max(0D, Math.max(z - focusZ, focusZ - z - size));
        return dx * dx + dz * dz <= radius * radius;
    }

    public static int mappedLevel(double pixelsPerBlock, double distance, double radius) {
        // Example: with pixelsPerBlock 1 and radius 128, distance 64 gives cell 1, level 0.
        // Distance 512 gives cell 8, exponent 3, which is also the cap.
        double cell = Math.max(1D, Math.max(0.75D / pixelsPerBlock, 2D * distance / Math.max(16D, radius)));
        return Math.min(3, Math.getExponent(cell));
    }

    public static double captureScale(double pixelsPerBlock) {
        // Rounds down to a power of two, so 3.0 gives 2.0 and 0.3 gives 0.25.
        return Math.scalb(1D, Math.getExponent(pixelsPerBlock));
    }
}

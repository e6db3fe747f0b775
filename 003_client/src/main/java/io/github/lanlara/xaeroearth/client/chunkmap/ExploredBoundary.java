/*
 * Turns an RGBA image into a per-pixel byte distance to the nearest fully transparent pixel. After
 * seeding, every pixel is relaxed twice: first scanning forward from the top-left using left and
 * upper neighbours, then backward from the bottom-right using right and lower ones. Each pass
 * reads neighbours already updated earlier in that pass, so the scan order must match the
 * direction.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

public final class ExploredBoundary {
    /**
     * Compute a two-pass chamfer distance field (straight step {@code pitch},
     * diagonal step about 7/5 of it) from the fully transparent pixels of an
     * RGBA buffer, saturating at 255.
     */
    public static byte[] distances(byte[] rgba, int width, int height, int pitch) {
        // Overflow of the pixel count throws rather than sizing the array wrongly; rgba needs four
        // bytes per pixel, with alpha at offset 3.
        int count = Math.multiplyExact(width, height);
        byte[] distances = new byte[count];
        // A pitch of zero or less is treated as 1.
        int unit = Math.max(1, pitch);

        for (int index = 0; index < count; index++) {
            distances[index] = rgba[4 * index + 3] == 0 ? (byte) 0 : (byte) 0xFF;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                relax(distances, width, height, x, y, -1, unit);
            }
        }
        for (int y = height - 1; y >= 0; y--) {
            for (int x = width - 1; x >= 0; x--) {
                relax(distances, width, height, x, y, 1, unit);
            }
        }
        return distances;
    }

    private static void relax(byte[] distances, int width, int height,
                              int x, int y, int direction, int unit) {
        int index = y * width + x;
        int distance = Byte.toUnsignedInt(distances[index]);
        // Transparent pixels are the sources and stay at zero.
        if (distance == 0) {
            return;
        }
        if (x + direction >= 0 && x + direction < width) {
            distance = Math.min(distance,
                    Byte.toUnsignedInt(distances[index + direction]) + unit);
        }
        if (y + direction >= 0 && y + direction < height) {
            int row = index + direction * width;
            distance = Math.min(distance,
                    Byte.toUnsignedInt(distances[row]) + unit);
            // Rounds unit times 7/5 up to the next integer, e.g. unit 5 gives 7 and unit 1 gives
            // 2.
            int diagonal = (unit * 7 + 4) / 5;
            if (x > 0) {
                distance = Math.min(distance,
                        Byte.toUnsignedInt(distances[row - 1]) + diagonal);
            }
            if (x + 1 < width) {
                distance = Math.min(distance,
                        Byte.toUnsignedInt(distances[row + 1]) + diagonal);
            }
        }
        // The value only ever drops below its stored byte, so the cast keeps it within 0 to 255;
        // with unit 1, a pixel two to the right of a transparent one ends at 2.
        distances[index] = (byte) distance;
    }

    private ExploredBoundary() {
    }
}

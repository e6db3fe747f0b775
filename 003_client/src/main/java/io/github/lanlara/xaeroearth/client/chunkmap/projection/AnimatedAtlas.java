/*
 * Marks the 512×512 atlas cells covered by each animated sprite's UV rectangle, then builds a
 * summed-area table over them. overlaps can then count the animated cells in any UV rectangle with
 * four lookups. The constructor does all the work, and overlaps and isEmpty only read the table.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import io.github.lanlara.xaeroearth.client.chunkmap.ActiveMapResources;

import java.util.List;

/**
 * Marks animated sprites on a 512x512 grid of atlas cells and keeps a summed-area table over it,
 * so UV ranges can be tested for animated content in constant time.
 */
public final class AnimatedAtlas {
    private static final int CELLS = 512;
    /**
     * One extra row and column of zeros, so prefix lookups at cell 0 need no bounds checks.
     */
    private static final int STRIDE = CELLS + 1;

    /**
     * summed[(y+1)*STRIDE + x+1] counts animated cells with column ≤ x and row ≤ y.
     */
    private final int[] summed = new int[STRIDE * STRIDE];

    public AnimatedAtlas(List<ActiveMapResources.SpriteLayout> sprites) {
        boolean[] animated = new boolean[CELLS * CELLS];
        for (ActiveMapResources.SpriteLayout sprite : sprites) {
            if (!sprite.animated()) {
                continue;
            }
            int x0 = low(sprite.u0());
            int y0 = low(sprite.v0());
            int x1 = high(sprite.u1());
            int y1 = high(sprite.v1());
            // Bounds are inclusive, so an animated sprite always marks at least one cell.
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    animated[y * CELLS + x] = true;
                }
            }
        }

        for (int y = 0; y < CELLS; y++) {
            for (int x = 0; x < CELLS; x++) {
                int position = (y + 1) * STRIDE + x + 1;
                // Inclusion–exclusion: the cell itself plus the prefixes to its left and above,
                // minus the corner both of them include.
                summed[position] = (animated[y * CELLS + x] ? 1 : 0)
                        + summed[position - 1]
                        + summed[position - STRIDE]
                        - summed[position - STRIDE - 1];
            }
        }
    }

    /**
     * @return true only when the requested range intersects an animated cell. Invalid ranges are
     *     treated as animated.
     */
    public boolean overlaps(float minU, float minV, float maxU, float maxV) {
        if (!Float.isFinite(minU)
            || !Float.isFinite(minV)
            || !Float.isFinite(maxU)
            || !Float.isFinite(maxV)
            || minU < 0.0F
            || minV < 0.0F
            || maxU > 1.0F
            || maxV > 1.0F
            || minU > maxU
            || minV > maxV) {
            return true;
        }
        int x0 = low(minU);
        int y0 = low(minV);
        // The +1 turns the inclusive end cell into an exclusive prefix index. E.g. minU 0.25 and
        // maxU 0.25 give x0 128 and x1 129, which covers exactly column 128.
        int x1 = Math.max(x0, high(maxU)) + 1;
        int y1 = Math.max(y0, high(maxV)) + 1;
        int count = summed[y1 * STRIDE + x1] - summed[y0 * STRIDE + x1] - summed[y1 * STRIDE + x0]
                + summed[y0 * STRIDE + x0];
        return count != 0;
    }

    public boolean isEmpty() {
        // The last entry is the prefix over the whole grid, so zero means no animated sprite was
        // marked.
        return summed[summed.length - 1] == 0;
    }

    /**
     * Scales 0..1 to a cell index clamped to 0..511, so u 1.0 maps to 511 rather than past the
     * grid.
     */
    private static int low(float coordinate) {
        return Math.max(0, Math.min(CELLS - 1, (int) Math.floor(coordinate * CELLS)));
    }

    private static int high(float coordinate) {
        return Math.max(0, Math.min(CELLS - 1, (int) Math.floor(coordinate * CELLS)));
    }
}

/*
 * Averages biome tint colours over a square of columns around a position, reading biomes from a
 * snapshot while a per-thread scope is open. open registers the scope for the current thread and
 * refuses nesting, current lets other code find it, and close must run on the same thread with the
 * same scope. For the three BiomeColors resolvers compared in color, repeated queries at one
 * height switch from sampling every column to a summed-area table per resolver and height once
 * enough queries arrive.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.biome;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTintScope implements AutoCloseable {

    /**
     * One scope per thread; open fails if one is already set.
     */
    private static final ThreadLocal<BiomeTintScope> ACTIVE = new ThreadLocal<>();
    private static final int MIN_PLANE_QUERIES = 8;
    private final BiomeTintSnapshot snapshot;
    private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
    /**
     * Tables keyed by resolver identity, then by height.
     */
    private final Map<ColorResolver, Map<Integer, Plane>> planes = new IdentityHashMap<>();

    private BiomeTintScope(BiomeTintSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public static BiomeTintScope open(BiomeTintSnapshot snapshot) {
        if (ACTIVE.get() != null) {
            throw new IllegalStateException("Nested map biome tint scope");
        }
        BiomeTintScope scope = new BiomeTintScope(snapshot);
        ACTIVE.set(scope);
        return scope;
    }

    public static BiomeTintScope current() {
        return ACTIVE.get();
    }

    public int color(BlockPos pos, ColorResolver resolver) {
        int radius = snapshot.radius();
        // Radius 0 samples a single column with no averaging.
        if (radius == 0) {
            return sample(resolver, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        }
        int x = pos.m_123341_();
        int z = pos.m_123343_();
        int y = pos.m_123342_();
        // Inclusive box edges relative to the snapshot origin; the table is used only when all
        // four fall inside the snapshot.
        int left = x - radius - snapshot.originX();
        int top = z - radius - snapshot.originZ();
        int right = x + radius - snapshot.originX();
        int bottom = z + radius - snapshot.originZ();
        boolean standard = resolver == BiomeColors.f_108789_
                || resolver == BiomeColors.f_108790_
                || resolver == BiomeColors.f_108791_;
        if (standard && left >= 0 && top >= 0
                && right < snapshot.width() && bottom < snapshot.depth()) {
            Plane plane = planes.computeIfAbsent(resolver, ignored -> new HashMap<>())
                    .computeIfAbsent(y, ignored -> new Plane());
            int diameter = 2 * radius + 1;
            // Building a table samples width*depth columns, while a direct query samples diameter
            // squared, so the table is built after about that many queries and never fewer than 8.
            // A 64x64 snapshot with radius 2 gives 4096/25 = 163.
            int threshold = Math.max(MIN_PLANE_QUERIES,
                    snapshot.width() * snapshot.depth() / (diameter * diameter));
            // The count matches exactly once, so each plane is built at most once; earlier queries
            // use the loop below.
            if (++plane.queries == threshold) {
                plane.build(resolver, y);
            }
            if (plane.red != null) {
                return plane.color(left, top, right, bottom);
            }
        }
        int red = 0;
        int green = 0;
        int blue = 0;
        for (int dz = -radius; dz <= radius; ++dz) {
            for (int dx = -radius; dx <= radius; ++dx) {
                int color = sample(resolver, x + dx, y, z + dz);
                red += color >> 16 & 255;
                green += color >> 8 & 255;
                blue += color & 255;
            }
        }
        int count = (2 * radius + 1) * (2 * radius + 1);
        // Integer division truncates each channel; radius 1 averages 9 samples.
        return red / count << 16 | green / count << 8 | blue / count;
    }

    private int sample(ColorResolver resolver, int x, int y, int z) {
        return resolver.m_130045_(snapshot.biomes().getBiome(position.m_122178_(x, y, z)).m_203334_(), x, z);
    }

    private final class Plane {

        int queries;
        int[] red;
        int[] green;
        int[] blue;

        void build(ColorResolver resolver, int y) {
            // Prefix sums with an extra zero row and column. Each cell holds the sum of all
            // samples above and to the left, inclusive, built from the cell above plus the running
            // row total.
            int stride = snapshot.width() + 1;
            int rows = snapshot.depth() + 1;
            red = new int[stride * rows];
            green = new int[stride * rows];
            blue = new int[stride * rows];
            for (int z = 0; z < snapshot.depth(); ++z) {
                int rowR = 0;
                int rowG = 0;
                int rowB = 0;
                for (int x = 0; x < snapshot.width(); ++x) {
                    int color = sample(resolver, snapshot.originX() + x, y,
                            snapshot.originZ() + z);
                    rowR += color >> 16 & 255;
                    rowG += color >> 8 & 255;
                    rowB += color & 255;
                    int i = (z + 1) * stride + x + 1;
                    int previous = i - stride;
                    red[i] = red[previous] + rowR;
                    green[i] = green[previous] + rowG;
                    blue[i] = blue[previous] + rowB;
                }
            }
        }

        int color(int left, int top, int right, int bottom) {
            int stride = snapshot.width() + 1;
            // Inclusion-exclusion of four corners gives the box sum; with stride 5, left 1, right
            // 2, top 0 and bottom 1, the corners are 1, 3, 11 and 13 over 4 samples.
            int a = top * stride + left;
            int b = top * stride + right + 1;
            int c = (bottom + 1) * stride + left;
            int d = (bottom + 1) * stride + right + 1;
            int count = (right - left + 1) * (bottom - top + 1);
            return (red[d] - red[b] - red[c] + red[a]) / count << 16
                    | (green[d] - green[b] - green[c] + green[a]) / count << 8
                    | (blue[d] - blue[b] - blue[c] + blue[a]) / count;
        }
    }

    @Override
    public void close() {
        // Closing on another thread, or closing a scope that is not the active one, fails instead
        // of clearing that thread's registration.
        if (ACTIVE.get() != this) {
            throw new IllegalStateException("Map biome tint scope ownership changed");
        }
        ACTIVE.remove();
    }
}

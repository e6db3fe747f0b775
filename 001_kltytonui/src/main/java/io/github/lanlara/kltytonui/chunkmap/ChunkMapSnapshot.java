/*
 * Holds a fixed grid of block states, one per cell, and one biome and tint per column, filled
 * through the Builder and then read. The Builder wraps the same snapshot that build() returns, so
 * any setBiome or addRun call made after build still changes that object. Blocks sit in one flat
 * array ordered by y, then z, then x. Biomes and tints share a column index ordered by z, then x.
 */
package io.github.lanlara.kltytonui.chunkmap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blocks and biomes of an area, in cells of step blocks each way. Cell x and z count from the origin
 * cell; cell y is absolute, from minY up to maxY (exclusive). Cells never set hold air.
 */
public final class ChunkMapSnapshot {
    public record BiomeTint(int grass, int foliage, int water) {
    }

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private final int originX, originZ, width, depth, step, minY, maxY;
    private final BlockState[] blocks;
    private final Holder<Biome>[] biomes;
    private final BiomeTint[] tints;

    @SuppressWarnings("unchecked")
    private ChunkMapSnapshot(int originX, int originZ, int width, int depth, int step, int minY, int maxY) {
        this.originX = originX;
        this.originZ = originZ;
        this.width = width;
        this.depth = depth;
        this.step = step;
        this.minY = minY;
        this.maxY = maxY;
        // One slot per cell across the whole y span: a 16 by 16 area from minY -64 to maxY 320
        // needs 16*16*384 = 98304 slots.
        blocks = new BlockState[width * depth * (maxY - minY)];
        biomes = new Holder[width * depth];
        tints = new BiomeTint[width * depth];
    }

    public static Builder builder(int originX, int originZ, int width, int depth, int step, int minY, int maxYExclusive) {
        return new Builder(new ChunkMapSnapshot(originX, originZ, width, depth, step, minY, maxYExclusive));
    }

    /** Air outside the area. */
    public BlockState block(int x, int y, int z) {
        // The bounds test matters because index does no checking: an x past width would otherwise
        // land on the next row's cell instead of giving AIR.
        if (x < 0 || z < 0 || x >= width || z >= depth || y < minY || y >= maxY) return AIR;
        BlockState state = blocks[index(x, y, z)];
        return state == null ? AIR : state;
    }

    /** Null for a column whose biome was never set. */
    public BiomeTint biome(int x, int z) {
        // Unlike block, this does no bounds check, so x and z must lie inside the area.
        return tints[z * width + x];
    }

    Holder<Biome> biomeHolder(int x, int z) {
        return biomes[z * width + x];
    }

    private int index(int x, int y, int z) {
        // For example, with width 4, depth 3 and minY 0, cell (1, 2, 2) maps to ((2*3)+2)*4+1 =
        // 33.
        return ((y - minY) * depth + z) * width + x;
    }

    public int step() {
        return step;
    }

    public int verticalStep() {
        return step;
    }

    public int originX() {
        return originX;
    }

    public int originZ() {
        return originZ;
    }

    int width() {
        return width;
    }

    int depth() {
        return depth;
    }

    public int minY() {
        return minY;
    }

    public int maxY() {
        return maxY;
    }

    public static final class Builder {
        private final ChunkMapSnapshot snapshot;

        private Builder(ChunkMapSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        /** The grass colour is taken at the given world position. */
        public void setBiome(int x, int z, Holder<Biome> biome, int worldX, int worldZ) {
            Biome value = biome.m_203334_();
            snapshot.biomes[z * snapshot.width + x] = biome;
            // The tint is computed once here and stored. Only the grass value uses the world
            // position; the other two calls take none.
            snapshot.tints[z * snapshot.width + x] = new BiomeTint(value.m_47464_(worldX, worldZ), value.m_47542_(), value.m_47560_());
        }

        public void addRun(int x, int z, int fromY, int toYExclusive, BlockState state) {
            // An empty range (fromY >= toYExclusive) writes nothing. x, z and every y in the range
            // must lie inside the area, because index does not check them.
            for (int y = fromY; y < toYExclusive; y++) snapshot.blocks[snapshot.index(x, y, z)] = state;
        }

        public ChunkMapSnapshot build() {
            return snapshot;
        }
    }
}

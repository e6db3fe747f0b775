// Stand-in for the game's level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;

/**
 * Blocks sit in a hash map keyed by position, and any position never set reads as air, where the
 * game's level keeps blocks in chunks. Sky light is 15 and block light 0 at every position, and
 * every position shares one plains biome holder, where the game reads light from its light engine
 * and the biome at each position.
 */
public class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "dimension")), new ResourceLocation("minecraft", "overworld"));
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final ChunkSource chunks = new ChunkSource();
    private final WorldBorder border = new WorldBorder();
    private final RegistryAccess registries = new RegistryAccess();
    private final DimensionType type = new DimensionType(-64, 384);
    protected long gameTime;

    public long m_46467_() {
        return gameTime;
    }

    /** The dimension: the overworld. */
    public ResourceKey<Level> m_46472_() {
        return f_46428_;
    }

    /** Sets the block (build heights -64 to 319), loading its chunk column. */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        if (m_151570_(pos)) return false;
        blocks.put(pos, state);
        chunks.load(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return true;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < -64 || pos.m_123342_() >= 320;
    }

    public RegistryAccess m_9598_() {
        return registries;
    }

    /** The overworld's type: build heights -64 to 319. */
    public DimensionType m_6042_() {
        return type;
    }

    public ChunkSource m_7726_() {
        return chunks;
    }

    public WorldBorder m_6857_() {
        return border;
    }

    /** The collision shapes of the blocks that overlap the box. */
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        forEachBlock(box, pos -> {
            for (AABB part : m_8055_(pos).collision()) {
                AABB placed = part.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                if (placed.m_82381_(box)) shapes.add(new VoxelShape(List.of(placed)));
            }
        });
        return shapes;
    }

    /** The first block collision shape or fluid surface the segment enters. */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from, to = context.to;
        double[] best = {Double.NaN};
        Direction[] face = new Direction[1], bestFace = new Direction[1];
        forEachBlock(new AABB(from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_), pos -> {
            BlockState state = m_8055_(pos);
            List<AABB> parts = new ArrayList<>(state.collision());
            FluidState fluid = state.m_60819_();
            if (!fluid.m_76178_()) parts.add(new AABB(0, 0, 0, 1, fluid.m_76155_(this, pos), 1));
            for (AABB part : parts) {
                double t = part.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).clipTime(from, to, face);
                if (t < best[0] || Double.isNaN(best[0]) && !Double.isNaN(t)) {
                    best[0] = t;
                    bestFace[0] = face[0];
                }
            }
        });
        return Double.isNaN(best[0]) ? new BlockHitResult(HitResult.Type.MISS, to, null)
                : new BlockHitResult(HitResult.Type.BLOCK, from.m_165921_(to, best[0]), bestFace[0]);
    }

    private static void forEachBlock(AABB box, Consumer<BlockPos> action) {
        for (int x = (int) Math.floor(box.f_82288_); x <= (int) Math.floor(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y <= (int) Math.floor(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z <= (int) Math.floor(box.f_82293_); z++)
                    action.accept(new BlockPos(x, y, z));
    }

    private Holder<Biome> biome;

    /** Full daylight and no block light anywhere here. */
    public int m_45517_(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? 15 : 0;
    }

    /** The world's one biome, the same holder each time. */
    public Holder<Biome> m_204166_(BlockPos pos) {
        if (biome == null) biome = registries.m_175515_(Registries.f_256952_).m_246971_(
                ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "plains")));
        return biome;
    }
}

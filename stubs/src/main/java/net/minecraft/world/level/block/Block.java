// Stand-in for the game's block: full-cube or no collision, the fluid it holds and its tags.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.IdMapper;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;

/**
 * State ids are numbered in the order states are first asked for, unlike the game's, which are
 * fixed at registration; each block holds one state, built from its defaults, where the game's
 * holds one for each combination of property values.
 */
public class Block {
    private static final Map<BlockState, Integer> IDS = new HashMap<>();
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>(() -> {
        synchronized (IDS) {
            return IDS.size();
        }
    }, Block::m_49803_);
    public final FluidState fluid;
    public final Set<TagKey<Block>> tags;
    private final boolean solid;
    private final BlockState state;
    public MapColor mapColor = MapColor.f_283808_;

    @SafeVarargs
    public Block(MapColor mapColor, boolean solid, FluidState fluid, TagKey<Block>... tags) {
        this(solid, fluid, tags);
        this.mapColor = mapColor;
    }

    @SafeVarargs
    public Block(boolean solid, FluidState fluid, TagKey<Block>... tags) {
        this(solid, fluid, Map.of(), tags);
    }

    @SafeVarargs
    protected Block(boolean solid, FluidState fluid, Map<Property<?>, Comparable<?>> defaults, TagKey<Block>... tags) {
        this.solid = solid;
        this.fluid = fluid;
        this.tags = Set.of(tags);
        state = new BlockState(this, defaults);
    }

    /** The state's id: states are numbered in the order they are first asked for. */
    public static int m_49956_(BlockState state) {
        synchronized (IDS) {
            return IDS.computeIfAbsent(state, ignored -> IDS.size());
        }
    }

    /** The state with the id, or air for an id not given out. */
    public static BlockState m_49803_(int id) {
        synchronized (IDS) {
            for (Map.Entry<BlockState, Integer> entry : IDS.entrySet()) if (entry.getValue() == id) return entry.getKey();
        }
        return Blocks.f_50016_.m_49966_();
    }

    public BlockState m_49966_() {
        return state;
    }

    public List<AABB> collision(BlockState state) {
        return solid ? List.of(new AABB(0, 0, 0, 1, 1, 1)) : List.of();
    }
}

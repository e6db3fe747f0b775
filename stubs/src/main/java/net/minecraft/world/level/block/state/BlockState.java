// Stand-in for the game's block state: a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;

/**
 * Reading a property the state does not have gives null in this stub, where the game throws.
 */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public boolean m_60795_() {
        return block == Blocks.f_50016_;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60713_(Block block) {
        return this.block == block;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return block.tags.contains(tag);
    }

    public FluidState m_60819_() {
        return block.fluid;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        return (T) values.get(property);
    }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return block.mapColor;
    }

    /** Air and fluid blocks have no model. */
    public RenderShape m_60799_() {
        return m_60795_() || !m_60819_().m_76178_() && collision().isEmpty() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /** The collision boxes, in block coordinates. */
    public List<AABB> collision() {
        return block.collision(this);
    }

    /** No block here has a block entity. */
    public boolean m_155947_() {
        return false;
    }

    /** No block here gives light. */
    public int m_60791_() {
        return 0;
    }
}

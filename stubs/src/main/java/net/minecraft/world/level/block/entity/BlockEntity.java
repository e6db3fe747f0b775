// Stand-in for the game's block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    /** A block entity for the state from saved data, or null where the block has none. */
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        return state.m_155947_() ? new BlockEntity(pos, state) : null;
    }

    public BlockPos m_58899_() {
        return pos;
    }

    public BlockState m_58900_() {
        return state;
    }

    /** Nothing removes block entities here. */
    public boolean m_58901_() {
        // Always false in this stub; in the game, removing the block entity sets it.
        return false;
    }

    public ModelData getModelData() {
        return ModelData.EMPTY;
    }
}

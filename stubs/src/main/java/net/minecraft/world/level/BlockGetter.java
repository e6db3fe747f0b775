// Stand-in for the game's read access to blocks and fluids by position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);

    default FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    default BlockEntity m_7702_(BlockPos pos) {
        // Always null here, as Level does not override it; game levels return the block entity.
        return null;
    }

    /** Build height span and bottom, as the overworld's. */
    default int m_141928_() {
        return 384;
    }

    default int m_141937_() {
        return -64;
    }
}

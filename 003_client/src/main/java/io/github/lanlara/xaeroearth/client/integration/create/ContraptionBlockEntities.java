/*
 * Builds a client-side block entity for a contraption block from its position, block state and
 * stored data tag, through one static call on a class with no instances.
 */
package io.github.lanlara.xaeroearth.client.integration.create;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class ContraptionBlockEntities {
    static BlockEntity load(ClientLevel level, BlockPos position, BlockState state, CompoundTag data) {
        return BlockEntity.m_155241_(position, state, data.m_6426_());
    }

    private ContraptionBlockEntities() {
    }
}

/*
 * Rebuilds a standalone block entity from a contraption block's saved tag. When the tag has no
 * type id, it asks the block's own factory which registered type the block creates and fills that
 * id in before loading. Returns null when the block makes no block entity, or when that type has
 * no registry key.
 */
package io.github.lanlara.xaeroearth.client.integration.create;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class ContraptionBlockEntities {
    static BlockEntity load(
            ClientLevel level,
            BlockPos pos,
            BlockState state,
            CompoundTag nbt
    ) {
        // Works on a copy, so the caller's tag never gains the id.
        CompoundTag data = nbt.copy();
        if (!data.contains("id")) {
            if (!(state.getBlock() instanceof EntityBlock factory)) return null;
            BlockEntity entity = factory.newBlockEntity(pos, state);
            if (entity == null) return null;
            Identifier id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType());
            if (id == null) return null;
            data.putString("id", id.toString());
        }
        return BlockEntity.loadStatic(pos, state, data, level.registryAccess());
    }

    private ContraptionBlockEntities() {
    }
}

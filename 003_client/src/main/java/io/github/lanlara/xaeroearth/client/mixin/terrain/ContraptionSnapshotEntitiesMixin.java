/*
 * Makes the baker's snapshot view return contraption block entities at the positions that
 * ContraptionModelScope covers, ahead of its own lookup.
 */
package io.github.lanlara.xaeroearth.client.mixin.terrain;

import io.github.lanlara.xaeroearth.client.integration.create.ContraptionModelScope;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker$SnapshotView", remap = false)
abstract class ContraptionSnapshotEntitiesMixin {
    /**
     * Lists the plain and both mapped method names so the hook finds getBlockEntity under any
     * naming, and require = 0 lets loading go on if none match.
     */
    @Inject(
            method = { "getBlockEntity", "m_7702_", "method_8321" },
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void earth$contraptionEntity(BlockPos position, CallbackInfoReturnable<BlockEntity> result) {
        BlockEntity entity = ContraptionModelScope.entityAt(position);
        // A null from the scope leaves the result unset, so the snapshot's own lookup runs.
        if (entity != null) result.setReturnValue(entity);
    }
}

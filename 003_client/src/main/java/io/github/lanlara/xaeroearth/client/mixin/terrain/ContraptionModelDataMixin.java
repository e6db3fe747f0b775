/*
 * Makes the chunk baker use a contraption block entity's model data wherever ContraptionModelScope
 * holds an entity at the block being baked.
 */
package io.github.lanlara.xaeroearth.client.mixin.terrain;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker;
import io.github.lanlara.xaeroearth.client.integration.create.ContraptionModelScope;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = KuiChunkMeshBaker.class, remap = false)
abstract class ContraptionModelDataMixin {
    @ModifyExpressionValue(
            method = "bake",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/minecraftforge/client/model/data/ModelData;EMPTY:Lnet/minecraftforge/client/model/data/ModelData;"
            )
    )
    private ModelData earth$modelData(ModelData original, @Local BlockPos.MutableBlockPos position) {
        // Reads the baker's mutable position at the point where it loads ModelData.EMPTY, so the
        // lookup uses the block currently being baked.
        BlockEntity entity = ContraptionModelScope.entityAt(position);
        // Without an entity the EMPTY value is kept, and baking proceeds as before.
        return entity == null ? original : entity.getModelData();
    }
}

/*
 * Tells QuadCapture the block state and whether it is a fluid just before the baker offsets each
 * quad's vertices, so the captured faces carry their source material.
 */
package io.github.lanlara.xaeroearth.client.mixin.terrain;

import com.llamalad7.mixinextras.sugar.Local;

import io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.QuadCapture;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = KuiChunkMeshBaker.class, remap = false)
abstract class KuiFaceMaterialMixin {
    /**
     * Ordinal 0 is the first offset call in bake, which this hook treats as the block path.
     */
    @Inject(
            method = "bake",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/lanlara/kltytonui/chunkmap/KuiChunkMeshBaker$QuadConsumer;offset(FFF)V",
                    ordinal = 0
            )
    )
    private void earth$blockMaterial(CallbackInfoReturnable<?> result, @Local BlockState state) {
        QuadCapture.material(state, false);
    }

    /**
     * Ordinal 1 is the second offset call, reported with the fluid flag set to true, so the two
     * hooks depend on that call order within bake.
     */
    @Inject(
            method = "bake",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/lanlara/kltytonui/chunkmap/KuiChunkMeshBaker$QuadConsumer;offset(FFF)V",
                    ordinal = 1
            )
    )
    private void earth$fluidMaterial(CallbackInfoReturnable<?> result, @Local BlockState state) {
        QuadCapture.material(state, true);
    }
}

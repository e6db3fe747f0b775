/*
 * Routes block tint lookups on the baker's snapshot view to BiomeTintScope while a scope is
 * current.
 */
package io.github.lanlara.xaeroearth.client.mixin.terrain;

import io.github.lanlara.xaeroearth.client.chunkmap.biome.BiomeTintScope;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ColorResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker$SnapshotView", remap = false)
abstract class KuiSnapshotBiomeTintMixin {
    /**
     * Covers the plain and both mapped names of getBlockTint; no require value is given here,
     * unlike the other snapshot hook.
     */
    @Inject(
            method = {"getBlockTint", "m_6171_", "method_23752"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void earth$biomeTint(BlockPos position, ColorResolver resolver, CallbackInfoReturnable<Integer> result) {
        BiomeTintScope scope = BiomeTintScope.current();
        // Without a current scope the snapshot computes the tint itself.
        if (scope != null) result.setReturnValue(scope.color(position, resolver));
    }
}

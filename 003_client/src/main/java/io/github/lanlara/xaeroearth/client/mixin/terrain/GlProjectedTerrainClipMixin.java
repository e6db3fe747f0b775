/*
 * Limits native terrain drawing to the screen rectangle that ProjectedDrawCoverage supplies,
 * applying it right after the renderer sets up its GL state.
 */
package io.github.lanlara.xaeroearth.client.mixin.terrain;

import com.mojang.blaze3d.platform.GlStateManager;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedDrawCoverage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KuiNativeTerrainRenderer.class, remap = false)
abstract class GlProjectedTerrainClipMixin {
    /**
     * Injected after prepareState, so the scissor is set up after the renderer's own state setup
     * and before its draw calls.
     */
    @Inject(
            method = "drawMeshes",
            at = @At(value = "INVOKE", target = "Lio/github/lanlara/kltytonui/chunkmap/KuiNativeTerrainRenderer;prepareState(Z)V", shift = At.Shift.AFTER)
    )
    private void earth$clipToMissingImage(CallbackInfo callback) {
        ProjectedDrawCoverage.Clip clip = ProjectedDrawCoverage.currentClip();
        // No clip means the whole viewport is drawn.
        if (clip == null) return;
        GlStateManager._scissorBox(clip.x(), clip.y(), clip.width(), clip.height());
        GlStateManager._enableScissorTest();
    }
}

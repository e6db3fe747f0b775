/*
 * Replaces each value the minimap renderer's getZoom returns with NativeMinimapTerrain.zoom of
 * that value.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.lanlara.xaeroearth.client.ui.NativeMinimapTerrain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** The minimap's zoom, scaled by Earth's minimap framing. */
@Pseudo
@Mixin(targets = "xaero.common.minimap.render.MinimapRenderer", remap = false)
abstract class MinimapZoomMixin {
    @ModifyReturnValue(method = "getZoom", at = @At("RETURN"))
    private double earth$framing(double zoom) {
        return NativeMinimapTerrain.zoom(zoom);
    }
}

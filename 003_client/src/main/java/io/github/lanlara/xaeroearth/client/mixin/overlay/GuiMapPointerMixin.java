/*
 * Hooks the start of both mouse press and mouse release handling on Xaero's world map screen, and
 * hands the screen and the cursor coordinates to NativeMapTerrain.updatePointer before the map
 * handles the event.
 */
package io.github.lanlara.xaeroearth.client.mixin.overlay;

import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.gui.GuiMap;

@Mixin(value = GuiMap.class, priority = 1100)
/// Records the pointer position on world map clicks and releases.
abstract class GuiMapPointerMixin {
    /**
     * The HEAD injection never cancels, so the map's own click handling still runs; the button
     * number is ignored, so any button updates the pointer.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"))
    private void earth$press(double x, double y, int button,
                             CallbackInfoReturnable<Boolean> callback) {
        NativeMapTerrain.updatePointer((GuiMap)(Object)this, x, y);
    }

    @Inject(method = "mouseReleased", at = @At("HEAD"))
    private void earth$release(double x, double y, int button,
                               CallbackInfoReturnable<Boolean> callback) {
        NativeMapTerrain.updatePointer((GuiMap)(Object)this, x, y);
    }
}

/*
 * Passes the pointer position to NativeMapTerrain when a button is pressed or released on the map
 * screen. The hooks run at the start of GuiMap's own mouseClicked and mouseReleased handlers.
 */
package io.github.lanlara.xaeroearth.client.mixin.overlay;

import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;

import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.gui.GuiMap;

@Mixin(value = GuiMap.class, priority = 1100)
abstract class GuiMapPointerMixin {
    /**
     * Placed at HEAD so the position is stored before GuiMap handles the click. The hook does not
     * cancel the event.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"))
    private void earth$press(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> callback) {
        NativeMapTerrain.updatePointer((GuiMap) (Object) this, event.x(), event.y());
    }

    @Inject(method = "mouseReleased", at = @At("HEAD"))
    private void earth$release(MouseButtonEvent event, CallbackInfoReturnable<Boolean> callback) {
        NativeMapTerrain.updatePointer((GuiMap) (Object) this, event.x(), event.y());
    }
}

/*
 * Hooks GuiMap so Earth's UI takes part in the screen. Earth options are appended to the
 * right-click list once GuiMap has built it. Left presses and releases go to NativeMapInput before
 * GuiMap sees them. NativeMapTerrain's overlay is drawn when rendering ends.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import io.github.lanlara.xaeroearth.client.ui.MapContextActions;
import io.github.lanlara.xaeroearth.client.ui.NativeMapInput;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;

import java.util.ArrayList;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/** The world map screen's right-click menu, left presses and releases, and the GUI layer after it is drawn. */
@Mixin(value = GuiMap.class, remap = false)
abstract class GuiMapHooksMixin {
    /**
     * At RETURN the list is already filled, so the added entries come after Xaero's own.
     */
    @Inject(method = "getRightClickOptions", at = @At("RETURN"))
    private void earth$options(CallbackInfoReturnable<ArrayList<RightClickOption>> callback) {
        MapContextActions.add((GuiMap) (Object) this, callback.getReturnValue());
    }

    /**
     * When NativeMapInput takes the press, returning true at HEAD ends the method before GuiMap
     * handles it. Otherwise GuiMap proceeds unchanged.
     */
    @Inject(method = "m_6375_", at = @At("HEAD"), cancellable = true)
    private void earth$press(double x, double y, int button, CallbackInfoReturnable<Boolean> callback) {
        if (NativeMapInput.press((GuiMap) (Object) this, x, y, button)) callback.setReturnValue(true);
    }

    @Inject(method = "m_6348_", at = @At("HEAD"), cancellable = true)
    private void earth$release(double x, double y, int button, CallbackInfoReturnable<Boolean> callback) {
        // Same rule as presses: a release taken by NativeMapInput never reaches GuiMap.
        if (NativeMapInput.release((GuiMap) (Object) this, x, y, button)) callback.setReturnValue(true);
    }

    /**
     * TAIL runs after the screen's own drawing, so the overlay is drawn over it.
     */
    @Inject(method = "m_88315_", at = @At("TAIL"))
    private void earth$overlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
        NativeMapTerrain.overlay((GuiMap) (Object) this, graphics, mouseX, mouseY, partialTick);
    }
}

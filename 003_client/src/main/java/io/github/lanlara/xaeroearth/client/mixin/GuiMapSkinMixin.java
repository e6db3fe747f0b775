/*
 * Passes each rendered frame of the world map screen, with the mouse position, to NativeMapSkin,
 * which draws the widget skin.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import io.github.lanlara.xaeroearth.client.ui.NativeMapSkin;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.gui.GuiMap;

/** Skins the world map screen's widgets once the screen is drawn. */
@Mixin(value = GuiMap.class, remap = false)
abstract class GuiMapSkinMixin {
    /**
     * Injected at TAIL, so the skin is drawn over everything GuiMap rendered in that call.
     */
    @Inject(method = "m_88315_", at = @At("TAIL"))
    private void earth$skin(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
        NativeMapSkin.render((GuiMap) (Object) this, graphics, mouseX, mouseY);
    }
}

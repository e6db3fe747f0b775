package io.github.lanlara.xaeroearth.client.mixin;

import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.gui.GuiMap;

/** Draws the world map screen in 3D before Xaero draws the rest of it, with Xaero's camera and zoom. */
@Mixin(value = GuiMap.class, remap = false)
abstract class GuiMapRenderMixin {
    /**
     * Shadowed so the 3D view uses the same camera position and scale as Xaero's map for this
     * frame.
     */
    @Shadow private double cameraX;
    @Shadow private double cameraZ;
    @Shadow private double scale;

    @Inject(method = "m_88315_", at = @At("HEAD"))
    private void earth$render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
        // At HEAD, before any of the method's own drawing.
        NativeMapTerrain.render((GuiMap) (Object) this, cameraX, cameraZ, scale, partialTick);
    }
}

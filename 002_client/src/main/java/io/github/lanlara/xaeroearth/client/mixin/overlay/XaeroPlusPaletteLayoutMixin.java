/*
 * Narrows the XaeroPlus colour picker so it fits inside the map screen, and exposes the picker's
 * entry boxes through XaeroPlusColorPickerAccess. The width argument is rewritten before the
 * constructor body runs. It changes only when Earth preferences are enabled and the open screen is
 * a GuiMap.
 */
package io.github.lanlara.xaeroearth.client.mixin.overlay;

import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.integration.xaeroplus.XaeroPlusColorPickerAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import xaero.map.gui.GuiMap;

@Pseudo
@Mixin(targets = "xaeroplus.feature.drawing.ColorPickerWidget", remap = false)
abstract class XaeroPlusPaletteLayoutMixin implements XaeroPlusColorPickerAccess {
    @Shadow
    @Final
    private EditBox[] colorEntryBoxes;

    @Override
    public EditBox[] earth$colorEntryBoxes() {
        return colorEntryBoxes;
    }

    /**
     * The third int parameter of the constructor is taken as the width. require = 0 means a
     * changed constructor signature quietly turns the hook off.
     */
    @ModifyVariable(method = "<init>(IIILxaeroplus/util/Color;Ljava/util/function/Consumer;)V", at = @At("HEAD"), argsOnly = true, ordinal = 2, require = 0)
    private static int earth$fitPalette(int width) {
        if (!EarthPreferences.ENABLED.get()) {
            return width;
        }
        Minecraft client = Minecraft.getInstance();
        if (!(ClientScreen.screen(client) instanceof GuiMap map)) {
            return width;
        }
        // The smallest width that holds four "255" labels, with 4 pixels of padding around each
        // and around the row.
        int minimum = 4 * (client.font.width("255") + 4) + 4;
        int fixedRows = 54;
        int usableHeight = Math.max(0, map.height - 12 - fixedRows);
        int usableWidth = Math.max(0, map.width - 52);
        // Height is converted to width at a 9:8 ratio in long arithmetic. Example: a 400x300
        // screen gives usableHeight 234, usableWidth 348, and available = min(348, 2106/8 = 263) =
        // 263.
        int available = Math.min(usableWidth, (int) (usableHeight * 9L / 8L));
        // The minimum wins over available on small screens. The result is never wider than the
        // width the caller asked for.
        return Math.min(width, Math.max(minimum, available));
    }
}

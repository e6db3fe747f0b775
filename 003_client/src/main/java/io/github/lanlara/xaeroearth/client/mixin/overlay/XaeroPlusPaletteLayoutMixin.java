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
/// Fits XaeroPlus's color picker palette into the open world map screen.
abstract class XaeroPlusPaletteLayoutMixin implements XaeroPlusColorPickerAccess {
    @Shadow @Final private EditBox[] colorEntryBoxes;

    @Override
    public EditBox[] earth$colorEntryBoxes() {
        return colorEntryBoxes;
    }

    /// Narrows the palette width to the space left on the world map screen;
    /// leaves it unchanged when Earth is disabled or no map screen is open.
    @ModifyVariable(method = "<init>(IIILxaeroplus/util/Color;Ljava/util/function/Consumer;)V",
                    at = @At("HEAD"), argsOnly = true, ordinal = 2, require = 0)
    private static int earth$fitPalette(int width) {
        // Applies to the palette width argument only when Earth is enabled and the world map is
        // the current screen.
        if (!EarthPreferences.ENABLED.get()) return width;
        var client = Minecraft.m_91087_();
        var screen = ClientScreen.screen(client);
        if (!(screen instanceof GuiMap map)) return width;
        // Four component boxes, each as wide as "255" plus 4 pixels of padding, plus 4 more
        // pixels. For example, a 17-pixel "255" gives 4 × 21 + 4 = 88.
        int minimumComponent = 4 * (client.f_91062_.m_92895_("255") + 4) + 4;
        // 12 + 54 pixels of vertical space are reserved outside the palette.
        int verticalChrome = 12 + 54;
        int usableHeight = Math.max(0, map.f_96544_ - verticalChrome);
        // 52 pixels of horizontal margin are reserved.
        int usableWidth = Math.max(0, map.f_96543_ - 52);
        // Caps the width at 9/8 of the usable height; for example, 200 pixels of height allows a
        // width of 225. The long arithmetic avoids overflow on the multiplication.
        int widthForExpectedHeight = (int) (usableHeight * 9L / 8L);
        int available = Math.min(usableWidth, widthForExpectedHeight);
        // Never go below four boxes wide enough for "255".
        return Math.min(width, Math.max(minimumComponent, available));
    }
}

/*
 * Adds one extra slider for Earth's minimap framing to Xaero's minimap view settings screen. After
 * the screen's constructor has filled its entries array, the hook copies that array with one free
 * slot at the end. It puts a custom entry there whose current value, step-to-value mapping, label
 * and setter all go through MinimapFraming.
 */
package io.github.lanlara.xaeroearth.client.mixin.overlay;

import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.ui.minimap.MinimapFraming;

import java.util.Arrays;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.lib.client.gui.CustomSettingEntry;
import xaero.lib.client.gui.GuiSettings;
import xaero.lib.client.gui.ISettingEntry;
import xaero.lib.client.gui.config.EditConfigScreen;
import xaero.lib.common.gui.widget.TooltipInfo;

@Pseudo
@Mixin(targets = "xaero.common.gui.GuiMinimapViewSettings", remap = false)
/// Adds Earth minimap framing to Xaero's minimap view settings screen.
abstract class MinimapViewSettingsMixin extends GuiSettings {
    /**
     * Lets the mixin extend GuiSettings, so the injection can read and replace the inherited
     * entries array.
     */
    MinimapViewSettingsMixin(Component title, Screen parent, Screen escape) {
        super(title, parent, escape);
    }

    /// Appends the framing slider on the client side while framing is enabled.
    @Inject(method = "<init>", at = @At("RETURN"))
    private void earth$zoomOption(CallbackInfo callback) {
        // Server-side config contexts and a disabled framing feature leave the entries exactly as
        // the screen built them.
        if (!((EditConfigScreen) (Object)this).getContext().isClientSide()
                || !MinimapFraming.enabled()) { return; }
        // Arrays.copyOf keeps the existing entries in order and appends one null slot that the
        // next statement fills; for example, 7 entries become 8, with the slider at index 7.
        var withZoom = Arrays.copyOf(entries, entries.length + 1);
        withZoom[withZoom.length - 1] = new CustomSettingEntry(() -> false,
                ClientScreen.viewLabel("xaeroearth.minimap.framing"),
                new TooltipInfo("xaeroearth.minimap.framing.tooltip"),
                true,
                MinimapFraming::sliderCurrent,
                0, MinimapFraming.SLIDER_STEPS,
                MinimapFraming::sliderValue,
                MinimapFraming::label,
                (old, value) -> MinimapFraming.set(value),
                MinimapFraming::enabled);
        // The field is replaced rather than edited in place because the copied array is a new,
        // longer array.
        entries = withZoom;
    }
}

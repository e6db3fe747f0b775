/*
 * While Earth's minimap framing is enabled, takes over the entry XaeroPlus builds for its minimap
 * scaling setting, so the settings screen shows the framing slider instead. The constructor hook
 * marks an instance as that setting. Each later toXaeroSettingEntry call then swaps the value
 * supplier, step count, step mapping, label formatter, setter and tooltip key for
 * MinimapFraming's. Every hook has require = 0, so a missing target is skipped rather than raising
 * an error.
 */
package io.github.lanlara.xaeroearth.client.mixin.overlay;

import io.github.lanlara.xaeroearth.client.ui.minimap.MinimapFraming;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "xaeroplus.settings.DoubleSetting", remap = false)
/// Replaces XaeroPlus' minimap-scale slider with Earth's minimap framing slider
/// while framing is enabled.
abstract class XaeroPlusMinimapFramingMixin {
    @Unique private static final String earth$entryConstructor = "Lxaeroplus/feature/extensions/XaeroPlusCustomSettingEntry;<init>(Lxaeroplus/settings/XaeroPlusSetting;Lnet/minecraft/network/chat/Component;Lxaero/lib/common/gui/widget/TooltipInfo;ZLjava/util/function/Supplier;IILjava/util/function/IntFunction;Ljava/util/function/Function;Ljava/util/function/BiConsumer;Ljava/util/function/BooleanSupplier;)V";
    /**
     * This flag is set once by the constructor hook and read on every entry build; it stays false
     * if that hook does not apply.
     */
    @Unique private boolean earth$minimapScale;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void earth$identifyScale(String name, String translationKey, String comment, KeyMapping keybind,
                                     double minimum, double maximum, double step, double defaultValue,
                                     DoubleConsumer action,
                                     BooleanSupplier enabled,
                                     CallbackInfo callback) {
        // The match needs the translation key plus a minimum and a step of exactly 1.0, so a
        // setting with that key but another range is left alone.
        earth$minimapScale = "xaeroplus.setting.minimap_scaling".equals(translationKey)
                && minimum == 1.0 && step == 1.0;
    }

    /**
     * The check runs on each argument at entry-build time rather than once at construction, so
     * toggling framing affects entries built afterwards.
     */
    @Unique private boolean earth$usesEarthZoom() {
        return earth$minimapScale && MinimapFraming.enabled();
    }

    @ModifyArg(method = "toXaeroSettingEntry", index = 4, require = 0,
            at = @At(value = "INVOKE",
                    target = "Lxaeroplus/feature/extensions/XaeroPlusCustomSettingEntry;<init>(Lxaeroplus/settings/XaeroPlusSetting;Lnet/minecraft/network/chat/Component;Lxaero/lib/common/gui/widget/TooltipInfo;ZLjava/util/function/Supplier;IILjava/util/function/IntFunction;Ljava/util/function/Function;Ljava/util/function/BiConsumer;Ljava/util/function/BooleanSupplier;)V"))
    private Supplier<Double> earth$zoomValue(Supplier<Double> zoom) {
        // Counting from zero in the constructor descriptor, index 4 is the Supplier that reports
        // the slider's current value.
        return earth$usesEarthZoom() ? MinimapFraming::sliderCurrent : zoom;
    }

    @ModifyArg(method = "toXaeroSettingEntry", index = 6, require = 0,
            at = @At(value = "INVOKE",
                    target = "Lxaeroplus/feature/extensions/XaeroPlusCustomSettingEntry;<init>(Lxaeroplus/settings/XaeroPlusSetting;Lnet/minecraft/network/chat/Component;Lxaero/lib/common/gui/widget/TooltipInfo;ZLjava/util/function/Supplier;IILjava/util/function/IntFunction;Ljava/util/function/Function;Ljava/util/function/BiConsumer;Ljava/util/function/BooleanSupplier;)V"))
    private int earth$addCloseupSteps(int maxSteps) {
        // Only the second int argument (index 6) changes; the first int at index 5 is passed
        // through exactly as XaeroPlus supplies it.
        return earth$usesEarthZoom() ? MinimapFraming.SLIDER_STEPS : maxSteps;
    }

    @ModifyArg(method = "toXaeroSettingEntry", index = 7, require = 0,
            at = @At(value = "INVOKE",
                    target = "Lxaeroplus/feature/extensions/XaeroPlusCustomSettingEntry;<init>(Lxaeroplus/settings/XaeroPlusSetting;Lnet/minecraft/network/chat/Component;Lxaero/lib/common/gui/widget/TooltipInfo;ZLjava/util/function/Supplier;IILjava/util/function/IntFunction;Ljava/util/function/Function;Ljava/util/function/BiConsumer;Ljava/util/function/BooleanSupplier;)V"))
    private IntFunction<Double> earth$mapCloseupStep(IntFunction<Double> mapStepToValue) {
        // Slider positions then map through MinimapFraming.sliderValue, which matches the step
        // count set at index 6.
        if (!earth$usesEarthZoom()) return mapStepToValue;
        return MinimapFraming::sliderValue;
    }

    @ModifyArg(method = "toXaeroSettingEntry", index = 8, require = 0,
            at = @At(value = "INVOKE",
                    target = "Lxaeroplus/feature/extensions/XaeroPlusCustomSettingEntry;<init>(Lxaeroplus/settings/XaeroPlusSetting;Lnet/minecraft/network/chat/Component;Lxaero/lib/common/gui/widget/TooltipInfo;ZLjava/util/function/Supplier;IILjava/util/function/IntFunction;Ljava/util/function/Function;Ljava/util/function/BiConsumer;Ljava/util/function/BooleanSupplier;)V"))
    private Function<Double, Component> earth$formatZoom(Function<Double, Component> format) {
        // The label formatter is swapped together with the value mapping, so the shown text
        // formats framing values rather than XaeroPlus scale values.
        return earth$usesEarthZoom() ? MinimapFraming::label : format;
    }

    @ModifyArg(method = "toXaeroSettingEntry", index = 9, require = 0,
            at = @At(value = "INVOKE",
                    target = "Lxaeroplus/feature/extensions/XaeroPlusCustomSettingEntry;<init>(Lxaeroplus/settings/XaeroPlusSetting;Lnet/minecraft/network/chat/Component;Lxaero/lib/common/gui/widget/TooltipInfo;ZLjava/util/function/Supplier;IILjava/util/function/IntFunction;Ljava/util/function/Function;Ljava/util/function/BiConsumer;Ljava/util/function/BooleanSupplier;)V"))
    private BiConsumer<Double, Double> earth$setZoom(BiConsumer<Double, Double> update) {
        // The old value is dropped, only the new value reaches MinimapFraming.set, and XaeroPlus's
        // own update callback is not invoked.
        return earth$usesEarthZoom() ? (old, value) -> MinimapFraming.set(value) : update;
    }

    // Swaps the tooltip key for the framing tooltip when the slider is replaced.
    @ModifyArg(method = "toXaeroSettingEntry", require = 0,
            at = @At(value = "INVOKE", target = "Lxaero/lib/common/gui/widget/TooltipInfo;<init>(Ljava/lang/String;)V"))
    private String earth$rangeTooltip(String tooltip) {
        // With no ordinal, this hook applies to every TooltipInfo(String) construction in
        // toXaeroSettingEntry; no index is needed because that constructor takes a single
        // argument.
        return earth$usesEarthZoom() ? "xaeroearth.minimap.framing.tooltip" : tooltip;
    }
}

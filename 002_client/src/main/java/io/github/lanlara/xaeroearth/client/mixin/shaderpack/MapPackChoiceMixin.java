/*
 * Adds a button to the Iris shader pack screen that switches the map shader pack preference on or
 * off. It saves the preference on each press and relabels the button to match. The button is added
 * only when NativeMapShaderPackRenderer reports that it is available.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.render.shaderpack.NativeMapShaderPackRenderer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.gui.screen.ShaderPackScreen", remap = false)
abstract class MapPackChoiceMixin extends Screen {
    protected MapPackChoiceMixin(Component title) {
        super(title);
    }

    /**
     * Placed at TAIL so the button is added after the screen's own widgets. require = 0 lets a
     * missing init method pass without error.
     */
    @Inject(method = "init()V", at = @At("TAIL"), require = 0)
    private void earth$mapShaderOption(CallbackInfo callback) {
        if (!NativeMapShaderPackRenderer.available()) {
            return;
        }
        // The label is built again after each toggle so it shows the saved state.
        addRenderableWidget(Button.builder(earth$shaderLabel(), button -> {
            EarthPreferences.SHADER_PACK.set(!EarthPreferences.SHADER_PACK.get());
            EarthPreferences.save();
            button.setMessage(earth$shaderLabel());
        }).bounds(6, 6, Math.min(150, Math.max(80, width / 3)), 20).build());
    }

    @Unique
    private static Component earth$shaderLabel() {
        return Component.translatable(EarthPreferences.SHADER_PACK.get() ? "xaeroearth.shader_pack.enabled" : "xaeroearth.shader_pack.disabled");
    }
}

/*
 * Adds a toggle button to the shader-pack screen of either of two shader-mod packages once its
 * init method finishes, provided GlMapShaderPackRenderer is available. Clicking flips the
 * SHADER_PACK preference, saves it, and relabels the button from the new value through
 * earth$shaderLabel. Three method names are listed so the hook matches whichever name the screen's
 * init carries.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.render.shaderpack.GlMapShaderPackRenderer;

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
@Mixin(targets = {"net.irisshaders.iris.gui.screen.ShaderPackScreen", "net.coderbot.iris.gui.screen.ShaderPackScreen"}, remap = false)
abstract class MapPackChoiceMixin extends Screen {
    protected MapPackChoiceMixin(Component title) {
        super(title);
    }

    @Inject(method = {"init()V", "m_7856_()V", "method_25426()V"}, at = @At("TAIL"), require = 0)
    private void earth$mapShaderOption(CallbackInfo callback) {
        if (!GlMapShaderPackRenderer.available()) return;
        // The width argument is f_96543_ / 3 clamped to 80..150: 600 gives 150, 300 gives 100, and
        // 180 gives 80.
        m_142416_(Button.m_253074_(earth$shaderLabel(), button -> {
            EarthPreferences.SHADER_PACK.set(!EarthPreferences.SHADER_PACK.get());
            EarthPreferences.save();
            // The label is rebuilt after the toggle so it shows the saved state.
            button.m_93666_(earth$shaderLabel());
        }).m_252987_(6, 6, Math.min(150, Math.max(80, f_96543_ / 3)), 20).m_253136_());
    }

    @Unique
    private static Component earth$shaderLabel() {
        return Component.m_237115_(EarthPreferences.SHADER_PACK.get() ? "xaeroearth.shader_pack.enabled" : "xaeroearth.shader_pack.disabled");
    }
}

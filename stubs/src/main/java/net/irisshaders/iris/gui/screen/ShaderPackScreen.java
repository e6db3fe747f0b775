// Stand-in for Iris's shader-pack screen: its Done button.
package net.irisshaders.iris.gui.screen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ShaderPackScreen extends Screen {
    public ShaderPackScreen() {
        super(Component.m_237115_("options.iris.shaderPackSelection.title"));
    }

    @Override
    protected void m_7856_() {
        // This Done button does nothing, whereas Iris's applies the chosen pack and closes the
        // screen.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> {}).m_252987_(f_96543_ / 2 - 75, f_96544_ - 27, 150, 20).m_253136_());
    }
}

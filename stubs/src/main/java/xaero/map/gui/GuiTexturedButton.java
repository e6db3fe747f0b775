// Stand-in for Xaero's World Map icon button: the size of its icon in the texture, drawn centred on the button.
package xaero.map.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class GuiTexturedButton extends AbstractWidget {
    protected final int textureW;
    protected final int textureH;

    public GuiTexturedButton(int textureW, int textureH) {
        this.textureW = textureW;
        this.textureH = textureH;
    }

    public GuiTexturedButton(int x, int y, int width, int height, int textureW, int textureH, Component message) {
        super(x, y, width, height, message);
        this.textureW = textureW;
        this.textureH = textureH;
    }

    /** The icon, centred; the stand-in's icon texture is plain white. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_() + m_5711_() / 2 - textureW / 2, y = m_252907_() + m_93694_() / 2 - textureH / 2;
        graphics.m_280509_(x, y, x + textureW, y + textureH, 0xFFFFFFFF);
    }
}

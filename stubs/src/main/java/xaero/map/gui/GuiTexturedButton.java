// Stand-in for Xaero's World Map icon button: the size of its icon in the texture.
package xaero.map.gui;

import net.minecraft.client.gui.components.AbstractWidget;

public class GuiTexturedButton extends AbstractWidget {
    protected final int textureW;
    protected final int textureH;

    public GuiTexturedButton(int textureW, int textureH) {
        this.textureW = textureW;
        this.textureH = textureH;
    }
}

// Stand-in for the game's widget base class: whether the pointer is over it.
package net.minecraft.client.gui.components;

public abstract class AbstractWidget {
    protected boolean isHovered;
}

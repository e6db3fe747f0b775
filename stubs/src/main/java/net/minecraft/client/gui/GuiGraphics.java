// Stand-in for the game's GUI drawing context handed to screens.
package net.minecraft.client.gui;

public class GuiGraphics {
}

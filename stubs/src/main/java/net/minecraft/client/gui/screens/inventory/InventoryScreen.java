// Stand-in for the game's inventory screen: its entity drawing, kept by the GUI context like the rest it draws.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    public static void m_274545_(GuiGraphics graphics, int x, int y, int size, float mouseX, float mouseY, LivingEntity entity) {
        graphics.drawn.add("entity " + entity.m_6095_().name() + " " + x + "," + y + " size " + size);
    }
}

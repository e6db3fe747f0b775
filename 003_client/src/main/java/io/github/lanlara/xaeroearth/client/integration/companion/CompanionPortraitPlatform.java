/*
 * Draws a living entity by handing it to InventoryScreen.m_274545_ with both float arguments 0.
 * The y passed is the portrait centre plus radius plus half the size.
 */
package io.github.lanlara.xaeroearth.client.integration.companion;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;

/** Draws a living entity portrait with the vanilla inventory entity renderer. */
final class CompanionPortraitPlatform {
    static void draw(
            final GuiGraphics graphics, final LivingEntity entity,
            final int x, final int y, final int radius, final int size) {
        InventoryScreen.m_274545_(graphics, x, y + radius + size / 2, size, 0f, 0f, entity);
    }

    private CompanionPortraitPlatform() {}
}

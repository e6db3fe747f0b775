/*
 * Paints the companion overlay on the map each frame. It first feeds the mouse position to drag so
 * the box follows the cursor, then draws each portrait from frame() in list order, then outlines
 * the box if one exists. Living entities get a clipped model; other entities get an item icon.
 */
package io.github.lanlara.xaeroearth.client.integration.companion;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import xaero.map.gui.GuiMap;

/**
 * Map overlays for precise CompanionCall navigation.
 */
public final class CompanionPortraits {
    public static void draw(
            final GuiMap map, final GuiGraphics graphics,
            final int mouseX, final int mouseY, final float partialTicks) {
        CompanionMapSelection.drag(mouseX, mouseY);
        final int radius = CompanionMapSelection.PORTRAIT_RADIUS;
        for (final CompanionMapSelection.Portrait portrait : CompanionMapSelection.frame(map, partialTicks)) {
            final int left = portrait.x() - radius;
            final int top = portrait.y() - radius;
            final int border = portrait.selected() ? 0xFF75DB64 : 0xE8242220;
            graphics.m_280509_(left - 1, top - 1, left + radius * 2 + 1, top + radius * 2 + 1, border);
            if (portrait.entity() instanceof LivingEntity living) {
                // Scales the model inversely to height, with heights floored at 0.75: height 1.8
                // gives 18/1.8 = 10, height 0.5 gives 24, and the size never drops below 2.
                final int size = Math.max(2, (int) (18.0 / Math.max(0.75, living.m_20206_())));
                graphics.m_280588_(left, top, left + radius * 2, top + radius * 2);
                // The m_280588_ call over the square is always undone by m_280618_ in finally,
                // even if drawing throws.
                try {
                    CompanionPortraitPlatform.draw(graphics, living, portrait.x(), portrait.y(), radius, size);
                } finally {
                    graphics.m_280618_();
                }
            } else {
                ItemStack icon = portrait.entity().m_142340_();
                // A null or m_41619_ stack falls back to Items.f_42450_; the icon is offset 8 px
                // in each axis from the portrait centre.
                if (icon == null || icon.m_41619_()) icon = new ItemStack(Items.f_42450_);
                graphics.m_280480_(icon, portrait.x() - 8, portrait.y() - 8);
            }
        }
        final CompanionMapSelection.Box box = CompanionMapSelection.box();
        if (box != null) {
            // A translucent fill, then four 1 px edges drawn inside the box bounds.
            graphics.m_280509_(box.left(), box.top(), box.right(), box.bottom(), 0x40_75DB64);
            graphics.m_280509_(box.left(), box.top(), box.right(), box.top() + 1, 0xFF75DB64);
            graphics.m_280509_(box.left(), box.bottom() - 1, box.right(), box.bottom(), 0xFF75DB64);
            graphics.m_280509_(box.left(), box.top(), box.left() + 1, box.bottom(), 0xFF75DB64);
            graphics.m_280509_(box.right() - 1, box.top(), box.right(), box.bottom(), 0xFF75DB64);
        }
    }

    private CompanionPortraits() {}
}

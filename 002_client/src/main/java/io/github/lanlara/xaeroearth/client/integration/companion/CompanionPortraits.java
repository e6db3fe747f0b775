/*
 * Draws each frame's companion portraits and the selection box on the native map. It first feeds
 * the mouse position to drag, then draws the portraits that frame() returns, then the box on top.
 */
package io.github.lanlara.xaeroearth.client.integration.companion;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import xaero.map.gui.GuiMap;

public final class CompanionPortraits {
    public static void draw(GuiMap map, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        CompanionMapSelection.drag(mouseX, mouseY);
        int size = CompanionMapSelection.PORTRAIT_RADIUS;
        for (CompanionMapSelection.Portrait portrait : CompanionMapSelection.frame(map, partialTicks)) {
            // px is the left edge of a 20x20 square centred horizontally on the anchor and
            // spanning anchor y ±10; the fill adds a 1-pixel border.
            int px = portrait.x() - size;
            int py = portrait.y();
            int color = portrait.selected() ? 0xFF75DB64 : 0xE8242220;
            graphics.fill(px - 1, py - size - 1, px + size * 2 + 1, py + size + 1, color);
            if (portrait.entity() instanceof LivingEntity living) {
                // Model scale is inversely proportional to height, with height floored at 0.75 and
                // the result at 2. A height of 1.8 gives 10, and a height of 0.5 gives 24.
                int modelSize = Math.max(2, (int) (18.0 / Math.max(0.75, living.getBbHeight())));
                // Scissor clips the model to the square, and finally guarantees the scissor is
                // popped even if rendering throws.
                graphics.enableScissor(px, py - size, px + size * 2, py + size);
                try {
                    InventoryScreen.extractEntityInInventoryFollowsMouse(graphics, px, py - size,
                            px + size * 2, py + size, modelSize, 0.0625F, portrait.x(), py, living);
                } finally {
                    graphics.disableScissor();
                }
            } else {
                ItemStack icon = portrait.entity().getPickResult();
                // Entities without a pick result fall back to a saddle. The 16x16 item is centred
                // on the anchor.
                if (icon == null || icon.isEmpty()) icon = new ItemStack(Items.SADDLE);
                graphics.item(icon, portrait.x() - 8, py - 8);
            }
        }
        CompanionMapSelection.Box box = CompanionMapSelection.box();
        if (box != null) {
            // A translucent fill is drawn first, then four 1-pixel opaque edges.
            graphics.fill(box.left(), box.top(), box.right(), box.bottom(), 0x4075DB64);
            graphics.fill(box.left(), box.top(), box.right(), box.top() + 1, 0xFF75DB64);
            graphics.fill(box.left(), box.bottom() - 1, box.right(), box.bottom(), 0xFF75DB64);
            graphics.fill(box.left(), box.top(), box.left() + 1, box.bottom(), 0xFF75DB64);
            graphics.fill(box.right() - 1, box.top(), box.right(), box.bottom(), 0xFF75DB64);
        }
    }

    private CompanionPortraits() {
    }
}

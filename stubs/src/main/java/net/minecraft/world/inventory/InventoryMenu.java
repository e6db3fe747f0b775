// Stand-in for the player's own inventory menu (id 0); menu slots 9-35 are the main inventory, 36-44 the hotbar.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final Inventory inventory;

    public InventoryMenu(Inventory inventory) {
        super(0);
        this.inventory = inventory;
    }

    /** A swap exchanges the menu slot with the hotbar slot named by the button. */
    @Override
    public void m_150399_(int slot, int button, ClickType type, Player player) {
        // Every click is taken as a swap, whatever its type, unlike the game.
        int index = slot < 36 ? slot : slot - 36;
        ItemStack held = inventory.m_8020_(index);
        inventory.m_6836_(index, inventory.m_8020_(button));
        inventory.m_6836_(button, held);
    }
}

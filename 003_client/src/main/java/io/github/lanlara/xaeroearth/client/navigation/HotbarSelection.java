package io.github.lanlara.xaeroearth.client.navigation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;

/**
 * Thin wrappers over the hotbar and the inventory menu.
 */
final class HotbarSelection {
    static int selected(Inventory inventory) {
        return inventory.getSelectedSlot();
    }

    static void select(Inventory inventory, int slot) {
        inventory.setSelectedSlot(slot);
    }

    /**
     * Sends a swap click through the player's own inventory menu so the server applies it, with
     * hotbarSlot as the button.
     */
    static void swapWithInventory(Minecraft minecraft, LocalPlayer player, int inventorySlot, int hotbarSlot) {
        minecraft.gameMode.handleContainerInput(player.inventoryMenu.containerId, inventorySlot, hotbarSlot, ContainerInput.SWAP, player);
    }

    private HotbarSelection() {
    }
}

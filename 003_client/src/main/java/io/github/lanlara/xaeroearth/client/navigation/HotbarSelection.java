/*
 * Static helpers that read and write the inventory field `f_35977_` directly, and request a
 * ClickType.SWAP click between an inventory slot and a hotbar slot through `m_171799_`.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;

final class HotbarSelection {
    static int selected(Inventory inventory) {
        return inventory.f_35977_;
    }

    static void select(Inventory inventory, int slot) {
        inventory.f_35977_ = slot;
    }

    static void swapWithInventory(Minecraft minecraft, LocalPlayer player, int inventorySlot, int hotbarSlot) {
        minecraft.f_91072_.m_171799_(player.f_36095_.f_38840_, inventorySlot, hotbarSlot, ClickType.SWAP, player);
    }

    private HotbarSelection() {
    }
}

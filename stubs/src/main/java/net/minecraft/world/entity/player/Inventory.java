// Stand-in for the player's inventory: slots 0-8 hotbar, 9-35 main, 36-39 armour (38 chest), 40 off hand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public int f_35977_;
    private final ItemStack[] slots = new ItemStack[41];

    public Inventory() {
        Arrays.fill(slots, ItemStack.f_41583_);
    }

    public ItemStack m_8020_(int slot) {
        // A slot past 40 throws here, where the game gives the empty stack.
        return slots[slot];
    }

    public void m_6836_(int slot, ItemStack stack) {
        slots[slot] = stack;
    }
}

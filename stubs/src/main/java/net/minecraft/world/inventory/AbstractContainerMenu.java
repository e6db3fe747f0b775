// Stand-in for the game's container menu: its id and what a click does.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractContainerMenu {
    public final int f_38840_;

    protected AbstractContainerMenu(int id) {
        f_38840_ = id;
    }

    public abstract void m_150399_(int slot, int button, ClickType type, Player player);
}

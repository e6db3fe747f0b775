// Stand-in for the client's game mode: item use and menu clicks, applied at once as the server would.
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class MultiPlayerGameMode {
    /** A firework rocket used while gliding boosts the player for 26 ticks and is used up; other uses do nothing. */
    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only a rocket while gliding does anything here; the game uses any item.
        if (!stack.m_150930_(Items.f_42688_) || !player.m_21255_()) return InteractionResult.PASS;
        stack.m_41774_(1);
        player.rocketBoost = 26;
        return InteractionResult.SUCCESS;
    }

    /** A click in the player's open menu; one for another menu is dropped. */
    public void m_171799_(int containerId, int slot, int button, ClickType type, Player player) {
        if (containerId == player.f_36096_.f_38840_) player.f_36096_.m_150399_(slot, button, type, player);
    }
}

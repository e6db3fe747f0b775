// Stand-in for the game's HUD: the message shown above the hotbar.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    private Component overlay;

    /**
     * The animate flag is ignored here; the game's HUD colours an animated message.
     */
    public void m_93063_(Component message, boolean animate) {
        overlay = message;
    }
}

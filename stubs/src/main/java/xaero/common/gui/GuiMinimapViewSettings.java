// Stand-in for Xaero's Minimap view settings screen (the client's own config).
package xaero.common.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import xaero.lib.client.gui.config.EditConfigScreen;

public class GuiMinimapViewSettings extends EditConfigScreen {
    public GuiMinimapViewSettings(Screen parent, Screen escape) {
        super(Component.m_237115_("gui.xaero_minimap_view_settings"), parent, escape, true);
    }
}

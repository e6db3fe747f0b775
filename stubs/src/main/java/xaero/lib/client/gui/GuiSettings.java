// Stand-in for xaero.lib's settings screen: the entries it lays out.
package xaero.lib.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class GuiSettings extends Screen {
    protected ISettingEntry[] entries = new ISettingEntry[0];

    protected GuiSettings(Component title, Screen parent, Screen escape) {
        super(title);
    }
}

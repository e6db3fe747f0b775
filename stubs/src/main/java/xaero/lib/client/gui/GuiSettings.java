// Stand-in for xaero.lib's settings screen: the entries it lays out, two to a row.
package xaero.lib.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class GuiSettings extends Screen {
    protected ISettingEntry[] entries = new ISettingEntry[0];

    protected GuiSettings(Component title, Screen parent, Screen escape) {
        super(title);
    }

    @Override
    protected void m_7856_() {
        for (int i = 0; i < entries.length; i++) m_142416_(entries[i].createWidget(f_96543_ / 2 - 205 + i % 2 * 210, 40 + i / 2 * 24, 200));
    }
}

// Stand-in for an entry of Xaero's World Map right-click menu: its name (a translation key) and what choosing it does.
package xaero.map.gui.dropdown.rightclick;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class RightClickOption {
    protected final String name;

    public RightClickOption(String name, int index, Object target) {
        this.name = name;
    }

    public Component getDisplayName() {
        return Component.m_237115_(name);
    }

    public abstract void onAction(Screen screen);
}

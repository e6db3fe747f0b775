// Stand-in for xaero.lib's config editing screen: whether it edits the client's own config.
package xaero.lib.client.gui.config;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import xaero.lib.client.gui.GuiSettings;

public abstract class EditConfigScreen extends GuiSettings {
    public interface Context {
        boolean isClientSide();
    }

    private final Context context;

    protected EditConfigScreen(Component title, Screen parent, Screen escape, boolean clientSide) {
        super(title, parent, escape);
        context = () -> clientSide;
    }

    public Context getContext() {
        return context;
    }
}

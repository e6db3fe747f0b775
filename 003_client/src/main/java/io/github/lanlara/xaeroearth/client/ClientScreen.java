/*
 * Thin wrappers that give the other files one place for the game calls that read or open the
 * current screen and that build a text component, either from a key or from a literal string.
 */
package io.github.lanlara.xaeroearth.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The game's screen and text calls the files share. */
public final class ClientScreen {
    public static Screen screen(Minecraft minecraft) {
        return minecraft.f_91080_;
    }

    public static void open(Minecraft minecraft, Screen screen) {
        minecraft.m_91152_(screen);
    }

    public static Component viewLabel(String key) {
        return Component.m_237115_(key);
    }

    public static Component literal(String text) {
        return Component.m_237113_(text);
    }

    private ClientScreen() {
    }
}

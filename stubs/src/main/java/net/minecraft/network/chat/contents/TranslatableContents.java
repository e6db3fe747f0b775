// Stand-in for the game's translatable text contents: its language key.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;

    public TranslatableContents(String key, Object... args) {
        // The arguments are dropped here; the game's contents keep them.
        this.key = key;
    }

    public String m_237508_() {
        return key;
    }
}

// Stand-in for the game's font: every character 6 pixels wide, 9-pixel lines. It has no glyphs, so drawing keeps
// the text for the code that reads it back.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;

public class Font {
    public final int f_92710_ = 9;
    public final List<String> drawn = new ArrayList<>();

    /** The longest start of the text that fits the width. */
    public String m_92834_(String text, int width) {
        return text.substring(0, Math.max(0, Math.min(text.length(), width / 6)));
    }

    public int m_92750_(PoseStack pose, String text, float x, float y, int color) {
        drawn.add(text);
        return (int) x + m_92895_(text) + 1;
    }

    /**
     * Every character is 6 wide here; the game's glyphs vary in width.
     */
    public int m_92895_(String text) {
        return text.length() * 6;
    }
}

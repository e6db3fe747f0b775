// Stand-in for the game's GUI drawing context handed to screens: fills rectangles of the bound framebuffer (GUI
// pixels from its top left, tinted by the shader colour) within the enabled scissor box.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private int[] scissor;

    /**
     * Reversed corners fill nothing here, unlike the game's fill, which swaps them first.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        if (scissor != null) {
            x1 = Math.max(x1, scissor[0]);
            y1 = Math.max(y1, scissor[1]);
            x2 = Math.min(x2, scissor[2]);
            y2 = Math.min(y2, scissor[3]);
        }
        if (x2 <= x1 || y2 <= y1) return;
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        float[] tint = RenderSystem.m_157197_();
        boolean scissored = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(viewport[0] + x1, viewport[1] + viewport[3] - y2, x2 - x1, y2 - y1);
        GL11.glClearColor((argb >> 16 & 255) / 255F * tint[0], (argb >> 8 & 255) / 255F * tint[1], (argb & 255) / 255F * tint[2], (argb >>> 24) / 255F * tint[3]);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        if (!scissored) GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * One box, not the game's stack of them: disabling drops it entirely.
     */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        scissor = new int[] {x1, y1, x2, y2};
    }

    public void m_280618_() {
        scissor = null;
    }

    /** What was drawn that has no pixels here (text, items, entities), a line each, for the start to read. */
    public final List<String> drawn = new ArrayList<>();

    public int m_280488_(Font font, String text, int x, int y, int color) {
        drawn.add("text '" + text + "' at " + x + "," + y);
        return x + font.m_92895_(text);
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        drawn.add("item at " + x + "," + y);
    }
}

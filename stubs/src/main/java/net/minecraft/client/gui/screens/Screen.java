// Stand-in for the game's screen base class: its size and the widgets its init adds.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import java.util.Optional;
import net.minecraft.client.gui.Font;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Component f_96539_;
    public int f_96543_;
    public int f_96544_;
    protected Minecraft f_96541_;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        f_96539_ = title;
    }

    /** Sizes the screen and lays out its widgets anew, as the game does when it opens or resizes one. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96543_ = width;
        f_96544_ = height;
        widgets.clear();
        m_7856_();
    }

    protected void m_7856_() {
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<AbstractWidget> m_6702_() {
        return widgets;
    }

    /**
     * Each screen has its own font here; the game's screen takes the game's font in init.
     */
    protected Font f_96547_ = new Font();

    public Component m_96636_() {
        return f_96539_;
    }

    /** Closing returns to the game. */
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(null);
    }

    /** The widget under the point, if any. */
    public Optional<AbstractWidget> m_94729_(double x, double y) {
        return widgets.stream().filter(widget -> widget.m_5953_(x, y)).findFirst();
    }

    /** Whether a shift key is held in the game window. */
    public static boolean m_96638_() {
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
    }
}

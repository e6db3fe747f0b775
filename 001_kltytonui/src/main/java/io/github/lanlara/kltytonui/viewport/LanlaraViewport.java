/*
 * Holds a mutable zoom and derives layout sizes by dividing the two values it reads from the game
 * window by zoom and truncating, so 1921 at zoom 2 gives 960. renderScale and scissorScale both
 * return zoom, the latter used to turn layout pixels into scissor pixels.
 */
package io.github.lanlara.kltytonui.viewport;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

/** A page's view of the game window: one layout pixel is zoom window pixels. */
public final class LanlaraViewport {
    private double zoom = 1;

    public double zoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public int layoutWidth() {
        return (int) (window().m_85441_() / zoom);
    }

    public int layoutHeight() {
        return (int) (window().m_85442_() / zoom);
    }

    public float renderScale() {
        return (float) zoom;
    }

    public double scissorScale() {
        return zoom;
    }

    private static Window window() {
        return Minecraft.m_91087_().m_91268_();
    }
}

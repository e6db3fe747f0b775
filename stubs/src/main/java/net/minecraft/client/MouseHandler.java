// Stand-in for the game's mouse handler: the pointer where the window's cursor callback last put it, in window pixels.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;

    /** The window's cursor callback: the pointer moved to x, y. */
    public void onMove(double x, double y) {
        xpos = x;
        ypos = y;
    }

    public double m_91589_() {
        return xpos;
    }

    public double m_91594_() {
        return ypos;
    }
}

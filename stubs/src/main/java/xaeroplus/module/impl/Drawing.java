// Stand-in for XaeroPlus's drawing module: the colour it draws with.
package xaeroplus.module.impl;

import xaeroplus.util.Color;

public class Drawing {
    private final Color color = new Color(0xFFFF4040);

    public Color getDrawingColor() {
        return color;
    }
}

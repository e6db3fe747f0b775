package io.github.lanlara.kltytonui.parser;

import io.github.lanlara.kltytonui.style.Style;

/** A CSS colour value as 0xAARRGGBB. */
public final class Color {
    private final Integer value;

    public Color(String css) {
        value = parse(css);
    }

    /** Null when the value is unset, transparent or not a colour. */
    public Integer getValue() {
        return value;
    }

    public static Integer parse(String css) {
        int argb = Style.parseColor(css);
        // Only exactly 0 becomes null; a transparent red such as 0x00FF0000 stays a value.
        return argb == 0 ? null : argb;
    }
}

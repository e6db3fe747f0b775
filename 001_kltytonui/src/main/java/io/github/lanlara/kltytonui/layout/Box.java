/*
 * Reads an element's computed margin, border width and padding into four-entry arrays in SIDES
 * order, so index 1 is right and index 3 is left. NormalFlow uses the sums for border-box sizing
 * and offset() to find where content starts.
 */
package io.github.lanlara.kltytonui.layout;

import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.style.Style;

import java.util.List;

/** Margin, border and padding widths of an element, each top, right, bottom, left. */
public final class Box {
    private static final List<String> SIDES = List.of("top", "right", "bottom", "left");
    final double[] margin, border, padding;

    private Box(Style style) {
        margin = sides(style, "margin-%s");
        border = sides(style, "border-%s-width");
        padding = sides(style, "padding-%s");
    }

    public static Box of(Element element) {
        return new Box(element.getComputedStyle());
    }

    private static double[] sides(Style style, String pattern) {
        double[] values = new double[4];
        // The pattern "margin-%s" becomes "margin-top" and so on. Because the basis is 0, a
        // percentage such as "10%" resolves to 0. Auto or unparsable values fall back to 0.
        for (int i = 0; i < 4; i++) values[i] = CssLength.parse(style.get(pattern.formatted(SIDES.get(i)))).resolveOr(0, 0);
        return values;
    }

    public double getBorderHorizontal() {
        return border[1] + border[3];
    }

    public double getPaddingHorizontal() {
        return padding[1] + padding[3];
    }

    public double getMarginHorizontal() {
        return margin[1] + margin[3];
    }

    double inner() {
        return getBorderHorizontal() + getPaddingHorizontal();
    }

    double innerVertical() {
        return border[0] + border[2] + padding[0] + padding[2];
    }

    /** Where the content starts from the border edge on that side: border plus padding. */
    public double offset(String side) {
        // The side must be one of the four names. For example, left border 2 plus padding 8 gives
        // 10.
        int i = SIDES.indexOf(side);
        return border[i] + padding[i];
    }
}

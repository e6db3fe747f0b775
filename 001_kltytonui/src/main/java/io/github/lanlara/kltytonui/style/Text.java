/*
 * Wraps the color string of the element's computed style in a Color, read once per call to of; a
 * later style change needs a new Text.
 */
package io.github.lanlara.kltytonui.style;

import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.parser.Color;

/** An element's computed text style: its (inherited) colour. */
public final class Text {
    public final Color color;

    private Text(Color color) {
        this.color = color;
    }

    public static Text of(Element element) {
        return new Text(new Color(element.getComputedStyle().get("color")));
    }
}

package io.github.lanlara.kltytonui.style;

import io.github.lanlara.kltytonui.init.Element;

/** An element's computed background: its colour as the CSS gives it (null when unset). */
public final class Background {
    public final String color;

    private Background(String color) {
        this.color = color;
    }

    public static Background of(Element element) {
        // Reads the full computed style, not the raw one, and keeps the color string unparsed.
        return new Background(element.getComputedStyle().get("background-color"));
    }
}

/*
 * Reports whether an element's computed style sets mask-image to anything but none; false while no
 * style is computed.
 */
package io.github.lanlara.kltytonui.style;

import io.github.lanlara.kltytonui.init.Element;

public final class MaskImage {
    private MaskImage() {
    }

    public static boolean hasMask(Element element) {
        Style style = element.getRawComputedStyle();
        String mask = style == null ? null : style.get("mask-image");
        return mask != null && !"none".equals(mask);
    }
}

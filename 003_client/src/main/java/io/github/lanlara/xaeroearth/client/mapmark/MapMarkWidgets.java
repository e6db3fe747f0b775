/*
 * Builds a 20-pixel-high vanilla button whose press handler just runs the given Runnable, ignoring
 * the button.
 */
package io.github.lanlara.xaeroearth.client.mapmark;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class MapMarkWidgets {
    static Button button(Component label, int x, int y, int width, Runnable action) {
        return new Button(x, y, width, 20, label, button -> action.run());
    }

    private MapMarkWidgets() {
    }
}

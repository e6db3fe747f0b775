package io.github.lanlara.xaeroearth.client.ui;

import net.minecraft.client.gui.components.AbstractWidget;

/** A widget of the skinned screen and the id of its element in the skin (data-native-key "widget-" + id). */
record WidgetView(String id, AbstractWidget widget) {
}

package io.github.lanlara.xaeroearth.client.ui;

/** A rectangle of the screen in GUI pixels. */
record WidgetBounds(int x, int y, int width, int height) {
}

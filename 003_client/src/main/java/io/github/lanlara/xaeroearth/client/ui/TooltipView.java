package io.github.lanlara.xaeroearth.client.ui;

/** A tooltip of the skinned screen: its text at a point in GUI pixels. */
record TooltipView(String text, int x, int y) {
}

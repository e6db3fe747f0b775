package io.github.lanlara.kltytonui.ui;

/** Toast overlays; nothing in this build raises a toast. */
public final class ToastManager {
    private ToastManager() {
    }

    /**
     * Does nothing, so callers may call it every frame.
     */
    public static void tick() {
    }
}

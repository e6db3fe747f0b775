package io.github.lanlara.kltytonui.world;

/** In-world page windows; none are opened in this build. */
public final class WorldWindow {
    private WorldWindow() {
    }

    public static void tick() {
    }
}

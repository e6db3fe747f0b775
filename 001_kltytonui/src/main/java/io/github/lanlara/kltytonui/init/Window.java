package io.github.lanlara.kltytonui.init;

/** The pages' window object; no element of this build observes intersections or resizes. */
public class Window {
    /**
     * One instance shared by every page.
     */
    public static final Window window = new Window();

    public void dispatchIntersectionObserverCallbacks() {
    }

    public void tickResizeObservers() {
    }

    public void beginScriptTask() {
    }

    public void endScriptTask() {
    }
}

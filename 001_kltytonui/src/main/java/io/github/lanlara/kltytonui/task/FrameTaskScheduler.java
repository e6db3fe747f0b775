package io.github.lanlara.kltytonui.task;

/** Per-frame tasks; nothing in this build schedules any. */
final class FrameTaskScheduler {
    private FrameTaskScheduler() {
    }

    /**
     * Does nothing, so callers may call it every frame.
     */
    static void tick() {
    }
}

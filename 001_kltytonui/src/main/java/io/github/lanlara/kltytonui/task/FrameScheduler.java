/*
 * Runs one frame of periodic work in a fixed order: HUD overlays, the world window, intersection
 * observer callbacks, style, image and audio apply queues, the audio engine, queued frame tasks
 * and each document's frame tick. Resize observers run last. renderBegin currently does nothing.
 */
package io.github.lanlara.kltytonui.task;

import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.media.AudioEngine;
import io.github.lanlara.kltytonui.resource.async.audio.AudioAsyncHandler;
import io.github.lanlara.kltytonui.resource.async.image.ImageAsyncHandler;
import io.github.lanlara.kltytonui.resource.async.style.StyleAsyncHandler;
import io.github.lanlara.kltytonui.ui.ToastManager;
import io.github.lanlara.kltytonui.ui.ZoomHudManager;
import io.github.lanlara.kltytonui.world.WorldWindow;

public final class FrameScheduler {
    private FrameScheduler() {
    }

    public static void tick() {
        ToastManager.tick();
        ZoomHudManager.tick();
        WorldWindow.tick();
        // Intersection callbacks are dispatched before the async queues apply their results in
        // this frame.
        io.github.lanlara.kltytonui.init.Window.window.dispatchIntersectionObserverCallbacks();
        StyleAsyncHandler.INSTANCE.tickApplyQueue();
        ImageAsyncHandler.INSTANCE.tickApplyQueue();
        AudioAsyncHandler.INSTANCE.tickApplyQueue();
        AudioEngine.tick();
        FrameTaskScheduler.tick();
        // Null entries in the document list are skipped rather than ticked.
        for (Document document : Document.getAll()) {
            if (document == null) {
                continue;
            }
            document.tickFrame();
        }
        // Coming after every document's tickFrame, resize observers see the state left by those
        // ticks.
        io.github.lanlara.kltytonui.init.Window.window.tickResizeObservers();
    }

    public static void renderBegin() {
    }
}

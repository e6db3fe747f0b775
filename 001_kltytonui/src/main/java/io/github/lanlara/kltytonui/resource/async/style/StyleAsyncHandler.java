/*
 * Reads and parses a stylesheet on the common fork-join pool, then defers its application to
 * whichever thread calls tickApplyQueue. When the read completes, a Runnable is added to a
 * concurrent queue; tickApplyQueue runs the queued ones on the calling thread. apply stores the
 * rules on the link, marks its document dirty and fires load, or fires error when the read gave
 * null.
 */
package io.github.lanlara.kltytonui.resource.async.style;

import io.github.lanlara.kltytonui.LanlaraUI;
import io.github.lanlara.kltytonui.event.Event;
import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.loader.ClientLoader;
import io.github.lanlara.kltytonui.style.Style;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Loads stylesheet links off the client thread; each frame applies the finished ones there. */
public final class StyleAsyncHandler {
    public static final StyleAsyncHandler INSTANCE = new StyleAsyncHandler();
    private final Queue<Runnable> finished = new ConcurrentLinkedQueue<>();

    private StyleAsyncHandler() {
    }

    public void load(Element link, String path) {
        CompletableFuture.supplyAsync(() -> read(path)).thenAccept(rules -> finished.add(() -> apply(link, rules)));
    }

    private static List<Style.Rule> read(String path) {
        try (InputStream input = ClientLoader.getResourceStream(path)) {
            if (input != null) return Style.parse(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            LanlaraUI.LOGGER.warn("Missing stylesheet {}", path);
        } catch (IOException failure) {
            LanlaraUI.LOGGER.warn("Cannot read stylesheet {}", path, failure);
        }
        // Null stands for a missing or unreadable sheet; apply turns it into an error event.
        return null;
    }

    /** A loaded sheet restyles its page, then the link gets load; a missing one gets error. */
    private static void apply(Element link, List<Style.Rule> rules) {
        if (rules != null) {
            link.sheet = rules;
            if (link.document != null) link.document.markDirty(link, 15);
        }
        Event event = new Event(rules == null ? "error" : "load", false);
        event.target = link;
        Event.tiggerEvent(event);
    }

    public void tickApplyQueue() {
        // Polls until empty, so runnables added while draining are applied in this same call.
        for (Runnable apply; (apply = finished.poll()) != null; ) apply.run();
    }
}

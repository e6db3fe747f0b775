/*
 * Fires synthetic mouse events at elements of "test/page.html" and records which listeners run and
 * in what order. A document capture listener runs first, then the target's listener, then bubbling
 * to the table and the document. A "mouseenter" reaches only its own target. A listener that stops
 * propagation cuts off every listener above the target.
 */
package io.github.lanlara.kltytonui.event;

import static org.junit.jupiter.api.Assertions.*;

import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class EventTest {
    private static void fire(Element target, String type) {
        // The target is set by hand, and dispatch goes through `tiggerEvent`.
        Event event = new MouseEvent(type, 0, 0, 0);
        event.target = target;
        Event.tiggerEvent(event);
    }

    @Test
    void documentCaptureRunsFirstAndPropagationStopsWhereAsked() {
        Document page = Document.create("test/page.html");
        Element table = page.getElementById("table"), cell = page.getElementById("a");
        List<String> seen = new ArrayList<>();
        page.addEventListener("click", e -> seen.add("capture"), true);
        page.addEventListener("click", e -> seen.add("document"), false);
        table.addEventListener("click", e -> seen.add("table"));
        table.addEventListener("mouseenter", e -> seen.add("table enter"));
        cell.addEventListener("click", e -> seen.add("cell"));
        fire(cell, "click");
        fire(cell, "mouseenter");
        // The table's "mouseenter" listener never ran, so that event did not bubble from the cell.
        assertEquals(List.of("capture", "cell", "table", "document"), seen);
        seen.clear();
        // A second cell listener stops propagation; the earlier cell listener still runs, but the
        // table and bubbling document listeners do not.
        cell.addEventListener("click", Event::stopPropagation);
        fire(cell, "click");
        assertEquals(List.of("capture", "cell"), seen);
        page.dispose();
    }
}

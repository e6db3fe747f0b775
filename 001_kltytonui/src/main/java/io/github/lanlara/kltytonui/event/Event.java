/*
 * Carries a DOM-style event and dispatches it along an element path and the owning document.
 * stopPropagation sets the flag that tiggerEvent checks before each receiver; preventDefault only
 * records a flag.
 */
package io.github.lanlara.kltytonui.event;

import io.github.lanlara.kltytonui.init.Element;

import java.util.ArrayList;
import java.util.List;

public class Event {
    public final String type;
    public final boolean bubbles;
    public Object target;
    public Object currentTarget;
    public Object detail;
    boolean stopped;
    boolean defaultPrevented;

    public Event(String type, boolean bubbles) {
        this.type = type;
        this.bubbles = bubbles;
    }

    public void stopPropagation() {
        stopped = true;
    }

    public void preventDefault() {
        defaultPrevented = true;
    }

    /**
     * Dispatches to the document's capturing listeners, then the target and, when the event
     * bubbles, its ancestors and the document's bubbling listeners, until propagation stops.
     */
    public static void tiggerEvent(Event event) {
        if (!(event.target instanceof Element target)) return;
        List<Element> path = new ArrayList<>();
        // The path is fixed before any listener runs, so a listener that moves elements does not
        // change who receives the event. A non-bubbling event keeps only the target.
        for (Element e = target; e != null && (path.isEmpty() || event.bubbles); e = e.parentElement) path.add(e);
        boolean connected = target.document != null && target.isConnected();
        if (connected) target.document.dispatch(event, true);
        for (Element e : path) {
            // This check runs before each element, so a document capture listener that stops the
            // event keeps it from reaching even the target.
            if (event.stopped) return;
            event.currentTarget = e;
            e.dispatch(event);
        }
        if (connected && event.bubbles && !event.stopped) target.document.dispatch(event, false);
    }

    public static class CustomEvent extends Event {
        public CustomEvent(String type, Object detail, boolean bubbles) {
            super(type, bubbles);
            this.detail = detail;
        }
    }
}

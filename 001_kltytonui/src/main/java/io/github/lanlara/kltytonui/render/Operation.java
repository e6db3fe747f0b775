package io.github.lanlara.kltytonui.render;

import io.github.lanlara.kltytonui.event.Event;
import io.github.lanlara.kltytonui.event.MouseEvent;
import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.layout.Position;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Pointer input for the open pages; positions are window pixels. */
public final class Operation {
    /**
     * Null until the first move, so the first frame always sends events.
     */
    private static Position last;
    /**
     * From the innermost hit element up to its root, as of the last move.
     */
    private static List<Element> hovered = List.of();
    /**
     * Kept across pages so the release can be matched against it for click.
     */
    private static Element down;

    private Operation() {
    }

    /**
     * Once per frame: when the pointer moved, the elements it left and entered get mouseleave and
     * mouseenter, then mousemove goes to the pressed element if one is held, else to the one under it.
     */
    public static void onMouseMoveFrame(Position position) {
        // An unmoved pointer sends nothing, even when the layout under it has changed.
        if (position.equals(last)) return;
        last = position;
        Element hit = hit(position);
        List<Element> chain = new ArrayList<>();
        // Empty when nothing is hit, so every hovered element gets mouseleave.
        for (Element e = hit; e != null; e = e.parentElement) chain.add(e);
        // mouseleave goes innermost first; mouseenter goes outermost first through the reversed
        // chain.
        for (Element e : hovered) if (!chain.contains(e)) fire(e, "mouseleave", 0, position);
        for (Element e : chain.reversed()) if (!hovered.contains(e)) fire(e, "mouseenter", 0, position);
        hovered = chain;
        Element target = hit;
        // A held element wins over the hit; if several pages hold one, the last page wins.
        for (Document document : Document.getAll()) if (document.getPressedElement() != null) target = document.getPressedElement();
        if (target != null) fire(target, "mousemove", 0, position);
    }

    /**
     * A press makes the element under the pointer its page's pressed element, which then gets the
     * moves and the release; click follows when the release lands where the press did.
     */
    public static void onMouseButton(Position position, int button, boolean pressed) {
        Element hit = hit(position);
        if (pressed) {
            down = hit;
            // A press on nothing still resets down, so a later release cannot click an older
            // element.
            if (hit == null) return;
            hit.document.setPressedElement(hit);
            fire(hit, "mousedown", button, position);
            return;
        }
        Element target = hit;
        for (Document document : Document.getAll()) {
            // A release ends the press on every page, even pages the pointer is not over.
            if (document.getPressedElement() != null) target = document.getPressedElement();
            document.setPressedElement(null);
        }
        if (target != null) fire(target, "mouseup", button, position);
        // Click needs the very element that was pressed: pressing a child and releasing on its
        // parent gives no click.
        if (hit != null && hit == down) fire(hit, "click", button, position);
        down = null;
    }

    private static void fire(Element element, String type, int button, Position position) {
        // Sent in page layout pixels: window x 300 at zoom 2 becomes 150.
        double zoom = element.document.getViewport().zoom();
        Event event = new MouseEvent(type, button, position.x() / zoom, position.y() / zoom);
        event.target = element;
        Event.tiggerEvent(event);
    }

    /** The element painted topmost under the pointer, over all pages, outside no clip. */
    private static Element hit(Position position) {
        // Later pages and later nodes overwrite the hit, so what is painted last wins.
        Element hit = null;
        for (Document document : Document.getAll()) {
            double zoom = document.getViewport().zoom(), x = position.x() / zoom, y = position.y() / zoom;
            Deque<Boolean> masks = new ArrayDeque<>();
            int hidden = 0;
            for (RenderNode node : document.getPaintList()) {
                if (node instanceof RenderNode.MaskPushNode) {
                    // hidden counts the open masks that exclude the point; while any does, nothing
                    // inside can be hit.
                    boolean outside = !inside(node, x, y);
                    masks.push(outside);
                    if (outside) hidden++;
                } else if (node instanceof RenderNode.MaskPopNode) {
                    // Pushes and pops must pair; a pop with no push throws.
                    if (masks.pop()) hidden--;
                } else if (node instanceof RenderNode.ElementBackgroundNode && hidden == 0 && inside(node, x, y)) hit = node.element;
            }
        }
        return hit;
    }

    private static boolean inside(RenderNode node, double x, double y) {
        float[] b = node.box();
        // Half-open box: a point on the right or bottom edge misses, and a node with no box never
        // hits.
        return b != null && x >= b[0] && y >= b[1] && x < b[0] + b[2] && y < b[1] + b[3];
    }
}

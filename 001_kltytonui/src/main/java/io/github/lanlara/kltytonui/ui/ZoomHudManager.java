/*
 * Shows a short-lived zoom-percentage HUD in an overlay document loaded from a fixed path. show
 * finds or creates the overlay, writes the target document's zoom, makes the HUD visible and sets
 * a hide deadline. tick, run each frame, hides the HUD once that deadline passes while the pointer
 * is not over it, or at once if the target document is no longer active. Static fields hold the
 * overlay, its elements and the elements already given listeners. The reset button restores the
 * target's zoom and shows the HUD again.
 */
package io.github.lanlara.kltytonui.ui;

import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;

import java.util.List;

public final class ZoomHudManager {
    private static final String DOC_PATH = "devtools/zoom-hud.html";
    private static final String HUD_ID = "kui-zoom-hud";
    private static final String VALUE_ID = "kui-zoom-value";
    private static final String RESET_ID = "kui-zoom-reset";
    private static final String HUD_CLASS = "kui-zoom-hud";
    private static final String HUD_VISIBLE_CLASS = "kui-zoom-hud visible";
    /**
     * The HUD stays up for 3 seconds after the last show, and for 0.8 seconds after the pointer
     * leaves it.
     */
    private static final long HIDE_AFTER_NS = 3_000_000_000L;
    private static final long HIDE_AFTER_HOVER_NS = 800_000_000L;

    private static Document document;
    private static Element hud;
    private static Element value;
    /**
     * These record which elements already have listeners, so a reloaded element gets new listeners
     * and the same element never gets duplicates.
     */
    private static Element boundHud;
    private static Element boundReset;
    private static Document target;
    private static long hideAtNs;
    private static boolean visible;
    private static boolean hovering;

    private ZoomHudManager() {
    }

    public static void show(Document targetDocument) {
        if (targetDocument == null || !targetDocument.isActive()) {
            return;
        }
        Document overlay = ensureOverlay();
        if (overlay == null || hud == null) {
            return;
        }
        target = targetDocument;
        if (value != null) {
            // A zoom of 1.25 is displayed as "125%".
            value.setTextContent(Math.round(targetDocument.getViewport().zoom() * 100.0) + "%");
        }
        if (!visible) {
            visible = true;
            hud.setClassName(HUD_VISIBLE_CLASS);
        }
        // Each call pushes the deadline forward, so repeated zooming keeps the HUD shown.
        hideAtNs = System.nanoTime() + HIDE_AFTER_NS;
        markDirty(overlay);
    }

    public static void tick() {
        if (!visible) {
            return;
        }
        if (target != null && !target.isActive()) {
            hide();
            return;
        }
        // While hovering the timer is suspended, and mouseleave sets a new, shorter deadline.
        if (!hovering && System.nanoTime() >= hideAtNs) {
            hide();
        }
    }

    private static void hide() {
        if (!visible) {
            return;
        }
        visible = false;
        hovering = false;
        target = null;
        if (hud != null) {
            hud.setClassName(HUD_CLASS);
        }
        markDirty(document);
    }

    private static void resetZoom() {
        Document targetDocument = target;
        // The target may have become inactive since it was shown, in which case the HUD is only
        // hidden.
        if (targetDocument == null || !targetDocument.isActive()) {
            hide();
            return;
        }
        targetDocument.resetViewportZoom();
        show(targetDocument);
    }

    /**
     * Reuses the cached overlay while it is active, and otherwise takes the first document at the
     * path or creates one and marks it reload-persistent. Elements are looked up again on each
     * call, so those of a reloaded overlay are found.
     */
    private static Document ensureOverlay() {
        Document overlay = document;
        if (overlay == null || !overlay.isActive()) {
            List<Document> matches = Document.get(DOC_PATH);
            overlay = matches.isEmpty() ? null : matches.get(0);
            if (overlay == null) {
                overlay = Document.create(DOC_PATH);
            }
            if (overlay != null) {
                overlay.setReloadPersistent(true);
            }
            document = overlay;
        }
        if (overlay == null) {
            return null;
        }
        hud = overlay.getElementById(HUD_ID);
        value = overlay.getElementById(VALUE_ID);
        Element reset = overlay.getElementById(RESET_ID);
        // Without the HUD element the cached document is dropped, so the next call searches again.
        if (hud == null) {
            document = null;
            return null;
        }
        if (hud != boundHud) {
            boundHud = hud;
            hud.addEventListener("mouseenter", event -> hovering = true);
            hud.addEventListener("mouseleave", event -> {
                hovering = false;
                hideAtNs = System.nanoTime() + HIDE_AFTER_HOVER_NS;
            });
        }
        if (reset != null && reset != boundReset) {
            boundReset = reset;
            reset.addEventListener("click", event -> resetZoom());
        }
        return overlay;
    }

    private static void markDirty(Document overlay) {
        // Does nothing when there is no overlay or it has no body.
        if (overlay != null && overlay.body != null) {
            overlay.markDirty(overlay.body, 7);
        }
    }
}

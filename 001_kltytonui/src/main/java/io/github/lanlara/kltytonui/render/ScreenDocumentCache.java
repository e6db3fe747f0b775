/*
 * Decides per document whether its paint can be replayed from an off-screen texture, then repaints
 * that texture only when a key of document, generation, visual version and viewport sizes changes,
 * otherwise just drawing the stored texture. render rechecks eligibility when the visual version
 * or refresh generation moves, sizes the target from layout size times render scale, and recreates
 * it only on a size change. It paints directly instead when the feature is off, the document is
 * ineligible, the target would be too large or cannot be created, or a repaint reports incomplete
 * text. attach and detach keep one cache registered per document and release its target on
 * removal.
 */
package io.github.lanlara.kltytonui.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.spi.FboHandle;
import io.github.lanlara.kltytonui.spi.KuiRenderService;
import io.github.lanlara.kltytonui.spi.KuiServices;
import io.github.lanlara.kltytonui.style.MaskImage;
import io.github.lanlara.kltytonui.style.Style;
import io.github.lanlara.kltytonui.viewport.LanlaraViewport;

import java.util.Locale;
import java.util.Set;

/** Caches a document's paint in an off-screen target and redraws that texture while nothing has changed. */
public final class ScreenDocumentCache implements DocumentPaintCache, AutoCloseable {
    /**
     * Upper bound for the size estimate w * h * 12; for example 1920x1080 gives 24,883,200, well
     * under 134,217,728.
     */
    private static final long MAX_BYTES = 128L * 1024L * 1024L;
    /**
     * Matched against the exact runtime class name, so subclasses of these types are not accepted.
     */
    private static final Set<String> SAFE_TYPES = Set.of(
            "io.github.lanlara.kltytonui.element.Html",
            "io.github.lanlara.kltytonui.element.Body",
            "io.github.lanlara.kltytonui.element.Div",
            "io.github.lanlara.kltytonui.element.Span",
            "io.github.lanlara.kltytonui.element.Pre",
            "io.github.lanlara.kltytonui.element.A",
            "io.github.lanlara.kltytonui.element.Path",
            "io.github.lanlara.kltytonui.element.Svg",
            "io.github.lanlara.kltytonui.init.Element");
    /**
     * Compared against the upper-cased tag; a null tag becomes "", which is absent here and so
     * rejects the document.
     */
    private static final Set<String> SAFE_TAGS = Set.of("HTML", "BODY", "DIV", "SPAN", "PRE", "A",
            "P", "H1", "H2", "H3", "H4", "H5", "H6", "SECTION", "MAIN", "HEADER", "FOOTER",
            "ARTICLE", "UL", "OL", "LI", "STRONG", "EM", "B", "I", "SMALL", "LABEL",
            "BLOCKQUOTE", "CODE", "BR", "HR", "SVG", "PATH", "::BEFORE", "::AFTER");

    private FboHandle target;
    private Key key;
    /**
     * MIN_VALUE sentinels make the first render run isSafe for any ordinary version and
     * generation.
     */
    private long checkedVersion = Long.MIN_VALUE, checkedGeneration = Long.MIN_VALUE;
    private boolean safe;

    @Override
    public boolean render(Document document, PoseStack matrices, Runnable paint) {
        long version = document.getVisualVersion(), generation = document.getRefreshGeneration();
        if (version != checkedVersion || generation != checkedGeneration) {
            // The safety scan walks every element and paint node, so its result is reused until
            // either counter moves.
            safe = isSafe(document); checkedVersion = version; checkedGeneration = generation;
        }
        // Read on each call; any value other than "true" (ignoring case) turns caching off.
        if (!Boolean.parseBoolean(System.getProperty("kltytonui.screenCache", "true")) || !safe) {
            paint.run(); return true;
        }
        LanlaraViewport viewport = document.getViewport();
        // Rounded up and kept at least 1, e.g. layout width 300 at scale 1.5 gives 450, and width
        // 0 gives 1.
        int w = Math.max(1, (int) Math.ceil(viewport.layoutWidth() * viewport.renderScale()));
        int h = Math.max(1, (int) Math.ceil(viewport.layoutHeight() * viewport.renderScale()));
        if ((long) w * h * 12L > MAX_BYTES) { paint.run(); return true; }
        Key next = new Key(document, generation, version, w, h, viewport.layoutWidth(), viewport.layoutHeight(),
                Float.floatToIntBits(viewport.renderScale()), Double.doubleToLongBits(viewport.scissorScale()));
        if (target == null || target.width != w || target.height != h) {
            releaseTarget();
            KuiRenderService render = KuiServices.render();
            FboHandle created = render.createOffscreenTarget(w, h, true);
            if (created == null) { paint.run(); return true; }
            boolean ready = false;
            // If enableStencil throws, the new target is destroyed before the exception
            // propagates, leaving target null after releaseTarget.
            try { render.enableStencil(created); ready = true; } finally {
                if (!ready) render.destroyBackgroundTarget(created);
            }
            target = created;
        }
        // Scale and scissor scale are stored as raw bits, so any change in them forces a repaint.
        if (!next.equals(key)) {
            if (!repaint(paint)) {
                // Clearing the key makes the next frame try the repaint again rather than reuse
                // partial content.
                key = null; paint.run(); return true;
            }
            key = next;
        }
        // The texture holds render-scale pixels but is drawn at layout size.
        KuiServices.render().drawOffscreenTexture(PoseMatrices.of(matrices), target,
                viewport.layoutWidth(), viewport.layoutHeight());
        return true;
    }

    /**
     * Returns FontDrawer's completeness result; tracking is ended exactly once, in the normal path
     * or in finally if painting throws.
     */
    private boolean repaint(Runnable paint) {
        KuiRenderService render = KuiServices.render();
        FontDrawer.beginPaintCompletenessTracking();
        boolean completed = false;
        try (var bind = render.pushBackgroundTarget(target);
             var logicalScreen = FilterRenderer.pushScreenTarget(target)) {
            // Both target bindings are active here, so the clear, stencil reset and paint all land
            // in the cache target and are undone on exit.
            Base.commitDraws(); render.clear(target, 0f, 0f, 0f, 0f);
            render.enableStencil(target); render.clearStencilBuffer();
            paint.run(); Base.commitDraws();
            boolean complete = FontDrawer.endPaintCompletenessTracking();
            completed = true;
            return complete;
        } finally {
            if (!completed) FontDrawer.endPaintCompletenessTracking();
        }
    }

    /**
     * Accepts values within 1e-6 of 1, such as "1" or "1.0"; "0.5" or a non-numeric value returns
     * false.
     */
    static boolean isDefaultOpacity(String value) {
        try { return Math.abs(Double.parseDouble(value) - 1.0) < 1e-6; }
        catch (NumberFormatException ignored) { return false; }
    }

    /**
     * A single disallowed element, style or paint node type makes the whole document ineligible,
     * as does an empty paint list.
     */
    private static boolean isSafe(Document document) {
        if (document == null || document.getPaintList().isEmpty()) return false;
        for (Element element : document.getElements()) {
            if (!element.isConnected() || !SAFE_TYPES.contains(element.getClass().getName())) return false;
            String tag = element.tagName == null ? "" : element.tagName.toUpperCase(Locale.ROOT);
            if (!SAFE_TAGS.contains(tag)) return false;
            Style style = element.getRawComputedStyle();
            if (style == null || !isDefaultOpacity(style.opacity)
                    || !"standard".equalsIgnoreCase(style.dynamicRangeLimit)
                    || !"none".equals(style.filter) || !"none".equals(style.backdropFilter)
                    || !"normal".equalsIgnoreCase(style.mixBlendMode)
                    || !"auto".equalsIgnoreCase(style.isolation)
                    || MaskImage.hasMask(element)) return false;
        }
        for (RenderNode node : document.getPaintList()) {
            if (!(node instanceof RenderNode.ElementPhaseNode)
                    && !(node instanceof RenderNode.ElementBackgroundNode)
                    && !(node instanceof RenderNode.MaskPushNode)
                    && !(node instanceof RenderNode.MaskPopNode)) return false;
        }
        return true;
    }

    /**
     * Equality needs every component to match, including the document itself.
     */
    private record Key(Document document, long generation, long version, int w, int h,
                       int layoutW, int layoutH, int scale, long scissorScale) {}

    @Override
    public void close() { releaseTarget(); }

    /**
     * Clearing the key as well ensures the next target created is painted before use.
     */
    private void releaseTarget() {
        if (target != null) { KuiServices.render().destroyBackgroundTarget(target); target = null; }
        key = null;
    }

    /**
     * Returns the already registered ScreenDocumentCache if there is one; a null document yields
     * null.
     */
    public static ScreenDocumentCache attach(Document document) {
        if (document == null) return null;
        DocumentPaintCache existing = DocumentPaintCache.forDocument(document);
        if (existing instanceof ScreenDocumentCache cache) return cache;
        ScreenDocumentCache cache = new ScreenDocumentCache();
        DocumentPaintCache.register(document, cache);
        return cache;
    }

    /**
     * Other DocumentPaintCache kinds registered for the document are left in place.
     */
    public static void detach(Document document) {
        DocumentPaintCache existing = DocumentPaintCache.forDocument(document);
        if (existing instanceof ScreenDocumentCache cache) {
            DocumentPaintCache.unregister(document, cache);
            cache.close();
        }
    }
}

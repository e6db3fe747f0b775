package io.github.lanlara.kltytonui.layout;

import io.github.lanlara.kltytonui.init.Element;

/**
 * The sizes that measure returns are border-box sizes.
 */
public record Size(double width, double height) {
    public static final Size ZERO = new Size(0, 0);

    /** A natural-size measurement of target, at a content width or, while null, at its own min/max-content width. */
    private record Context(Element target, Double width, boolean min) {}

    /**
     * Per thread, and measure puts back the outer context, so measurements can nest without
     * leaking into each other.
     */
    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    /** The width percentages resolve against: the viewport for the root and fixed boxes, else the parent's content width. */
    public static double getScaleWidth(Element element) {
        Element parent = element.parentElement;
        return parent == null || "fixed".equals(element.getComputedStyle().get("position"))
                ? element.document.getViewport().layoutWidth() : NormalFlow.contentWidth(parent);
    }

    public static Double getNaturalContentWidthConstraint(Element element) {
        Context context = CONTEXT.get();
        // Only the element being measured sees the width; its descendants get null.
        return context != null && context.target == element ? context.width : null;
    }

    public static boolean isNaturalMeasurementContext() {
        return CONTEXT.get() != null;
    }

    public static boolean isMinContentMeasurementContext() {
        Context context = CONTEXT.get();
        return context != null && context.min;
    }

    /** Border-box size at the min-content (min) or max-content width. */
    public static Size unconstrainedNatural(Element element, boolean min) {
        return measure(element, null, min);
    }

    /** Border-box size when the content box is the given width wide. */
    public static Size naturalAtContentWidth(Element element, double width) {
        return measure(element, width, false);
    }

    private static Size measure(Element element, Double width, boolean min) {
        Context previous = CONTEXT.get();
        try {
            Box box = Box.of(element);
            if (width == null) {
                CONTEXT.set(new Context(element, null, min));
                // The first pass runs with a null width so intrinsic sees the min flag. The
                // content width is intrinsic less box.inner(), floored at 0: intrinsic 120 with
                // inner 20 gives 100.
                width = Math.max(0, NormalFlow.intrinsic(element, min) - box.inner());
            }
            CONTEXT.set(new Context(element, width, min));
            return new Size(width + box.inner(), NormalFlow.height(element));
        } finally {
            // Runs even when layout throws, so an enclosing measurement gets its own context back.
            CONTEXT.set(previous);
        }
    }
}

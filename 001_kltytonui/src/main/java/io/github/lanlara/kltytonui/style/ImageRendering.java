/*
 * Interprets an image-rendering keyword and decides whether an image drawn at a given size should
 * be sampled with linear filtering. The input string is trimmed, lowercased and checked against
 * five accepted keywords, then mapped to a Mode, with AUTO as the fallback. A scale factor comes
 * from comparing drawn and intrinsic sizes, and linearFiltering combines that factor with the
 * parsed mode.
 */
package io.github.lanlara.kltytonui.style;

import java.util.Locale;

public final class ImageRendering {

    public enum Mode {
        AUTO,
        SMOOTH,
        HIGH_QUALITY,
        CRISP_EDGES,
        PIXELATED
    }

    private ImageRendering() {
    }

    /**
     * Gives the canonical keyword or null, e.g. "  Crisp-Edges " becomes "crisp-edges" while null,
     * blank or unknown text gives null; Locale.ROOT keeps lowercasing independent of the default
     * locale.
     */
    public static String keyword(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "auto", "smooth", "high-quality", "crisp-edges", "pixelated" -> normalized;
            default -> null;
        };
    }

    /**
     * Null, blank and unknown input all yield AUTO, and "auto" itself also lands in the default
     * arm.
     */
    public static Mode parse(String value) {
        String keyword = keyword(value);
        if (keyword == null) {
            return Mode.AUTO;
        }
        return switch (keyword) {
            case "smooth" -> Mode.SMOOTH;
            case "high-quality" -> Mode.HIGH_QUALITY;
            case "crisp-edges" -> Mode.CRISP_EDGES;
            case "pixelated" -> Mode.PIXELATED;
            default -> Mode.AUTO;
        };
    }

    /**
     * Takes the larger axis ratio, e.g. drawn 50x30 over intrinsic 100x100 gives 0.5 and 0.3, so
     * 0.5; an axis with a non-positive size is skipped, and 0.0 comes back when both are.
     */
    public static double scale(double drawnWidth, double drawnHeight, double intrinsicWidth, double intrinsicHeight) {
        double x = scale(drawnWidth, intrinsicWidth);
        double y = scale(drawnHeight, intrinsicHeight);
        if (x <= 0.0) {
            return y;
        }
        if (y <= 0.0) {
            return x;
        }
        return Math.max(x, y);
    }

    /**
     * A non-positive size gives 0.0 as an unknown marker, which also avoids dividing by zero.
     */
    private static double scale(double drawn, double intrinsic) {
        if (drawn <= 0.0 || intrinsic <= 0.0) {
            return 0.0;
        }
        return drawn / intrinsic;
    }

    public static boolean linearFiltering(String value, double scale) {
        return switch (parse(value)) {
            case AUTO, SMOOTH, HIGH_QUALITY -> true;
            case CRISP_EDGES -> false;
            // Pixelated filters only when shrinking, e.g. 0.5 filters but 2.0 and an unknown 0.0
            // do not.
            case PIXELATED -> scale > 0.0 && scale < 1.0;
        };
    }
}

/*
 * Holds the settings for one model: kind, source, flat flag and three rotation angles in degrees,
 * parsed from raw strings with defaults.
 */
package io.github.lanlara.kltytonui.model;

import java.util.Locale;

public record ModelSpec(
    String type,
    String source,
    boolean flat,
    float yaw,
    float pitch,
    float roll
) {
    public static ModelSpec parse(String type, String source, String flat, String yaw, String pitch, String roll) {
        return new ModelSpec(
            clean(type).toLowerCase(Locale.ROOT),
            clean(source),
            "true".equalsIgnoreCase(clean(flat)),
            angle(yaw),
            angle(pitch),
            angle(roll)
        );
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Blank, unparsable or non-finite input gives 0. The remainder keeps the sign, so 450 gives 90
     * and -450 gives -90.
     */
    private static float angle(String value) {
        try {
            float angle = Float.parseFloat(clean(value));
            return Float.isFinite(angle) ? angle % 360.0F : 0.0F;
        } catch (NumberFormatException ignored) {
            return 0.0F;
        }
    }

    /**
     * Flat flag and angles are ignored, so a change of angle alone still counts as the same
     * source.
     */
    public boolean sameSource(ModelSpec that) {
        return that != null && this.type.equals(that.type) && this.source.equals(that.source);
    }
}

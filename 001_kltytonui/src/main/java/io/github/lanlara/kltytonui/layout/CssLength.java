/*
 * Parses one length token into a number and unit, treating unitless numbers as px. Any other input
 * becomes the shared AUTO value with a null unit, whose resolve returns null so each caller picks
 * its own fallback.
 */
package io.github.lanlara.kltytonui.layout;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A px, % or unitless length; anything else (auto, unset, other units) resolves to null. */
public final class CssLength {
    /**
     * The whole string must match: "1.5px", ".5" and "-3%" do, while "10em", "auto" and "1e3" do
     * not.
     */
    private static final Pattern LENGTH = Pattern.compile("([-+]?(?:\\d+\\.?\\d*|\\.\\d+))(px|%)?");
    private static final CssLength AUTO = new CssLength(0, null);
    private final double value;
    private final String unit;

    private CssLength(double value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public static CssLength parse(String text) {
        // Null becomes the empty string, which fails the match. Trimming and lower-casing let "
        // 12PX " parse as 12 px.
        Matcher matcher = LENGTH.matcher(text == null ? "" : text.trim().toLowerCase(Locale.ROOT));
        return matcher.matches() ? new CssLength(Double.parseDouble(matcher.group(1)),
                matcher.group(2) == null ? "px" : matcher.group(2)) : AUTO;
    }

    public boolean isPercent() {
        return "%".equals(unit);
    }

    public boolean dependsOnPercentage() {
        return isPercent();
    }

    /** Percentages are taken of the basis: 25% of 200 is 50. */
    public Double resolve(double basis) {
        // A px value ignores the basis.
        return unit == null ? null : isPercent() ? value * basis / 100 : value;
    }

    public double resolveOr(double fallback, double basis) {
        Double resolved = resolve(basis);
        return resolved == null ? fallback : resolved;
    }
}

// Stand-in for the game's math helpers.
package net.minecraft.util;

public final class Mth {
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** Wraps an angle into [-180, 180). */
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360;
        if (wrapped >= 180) wrapped -= 360;
        if (wrapped < -180) wrapped += 360;
        return wrapped;
    }

    public static float m_14179_(float t, float from, float to) {
        return from + t * (to - from);
    }

    public static double m_14139_(double t, double from, double to) {
        return from + t * (to - from);
    }

    private Mth() {}
}

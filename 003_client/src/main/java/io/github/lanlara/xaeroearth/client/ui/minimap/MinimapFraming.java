/*
 * Keeps the mini-map zoom chosen on a slider in memory and writes it to preferences no more than
 * once per half-second. set clamps the value, marks it pending and pushes the save deadline back.
 * flush then writes it once the deadline has passed, or straight away when asked. value returns
 * the pending zoom before the stored preference. The slider maps its 0–1000 steps onto a zoom of
 * 0.063–50 using two exponential halves.
 */
package io.github.lanlara.xaeroearth.client.ui.minimap;

import com.mojang.logging.LogUtils;

import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.EarthPreferences;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/// Debounced client-only camera framing for the Earth mini-map.
public final class MinimapFraming {
    public static final String TOOLTIP = "xaeroearth.minimap.framing.tooltip";
    public static final int SLIDER_STEPS = 1000;
    private static boolean pending;
    private static double zoom;
    private static long saveAfter;

    public static double value() {
        return pending ? zoom : EarthPreferences.MINIMAP_ZOOM.get();
    }

    /// Changes a slider position to nonlinear zoom; the midpoint gives 1.000.
    public static double sliderValue(int progress) {
        int clamped = Math.max(0, Math.min(SLIDER_STEPS, progress));
        // For example, step 0 gives 0.063, step 250 gives 0.063·√(1/0.063) ≈ 0.251, step 500 gives
        // 1, step 750 gives √50 ≈ 7.071, and step 1000 gives 50.
        double value = clamped <= SLIDER_STEPS / 2
                ? .063D * Math.pow(1D / .063D, clamped / (SLIDER_STEPS / 2D))
                : Math.pow(50D, (clamped - SLIDER_STEPS / 2D) / (SLIDER_STEPS / 2D));
        return Math.round(value * 1000D) / 1000D;
    }

    public static double sliderCurrent() {
        double current = value();
        // This inverts sliderValue; a zoom of 7.071 maps back to 500 + 500·0.5 = 750. Passing the
        // rounded step through sliderValue makes the result land exactly on a slider position.
        double exact = current <= 1D
                ? SLIDER_STEPS / 2D * Math.log(current / .063D) / Math.log(1D / .063D)
                : SLIDER_STEPS / 2D + SLIDER_STEPS / 2D * Math.log(current) / Math.log(50D);
        return sliderValue((int) Math.round(exact));
    }

    public static Component label(double value) {
        return ClientScreen.literal(String.format(Locale.ROOT, "%.3fx", value));
    }

    public static boolean enabled() {
        return EarthPreferences.ENABLED.get() && EarthPreferences.MINIMAP_3D.get();
    }

    public static void set(double requested) {
        // NaN and infinite requests are ignored, so any earlier pending value is kept.
        if (!Double.isFinite(requested)) {
            return;
        }
        zoom = Math.max(.063D, Math.min(50D, requested));
        pending = true;
        // Every call moves the deadline forward, so a run of slider changes is written only once
        // it has stopped for half a second.
        saveAfter = System.nanoTime() + 500_000_000L;
    }

    public static void flush() {
        flush(false);
    }

    /// Writes immediately when asked to, otherwise at most every half-second.
    public static void flush(boolean immediate) {
        if (!pending || !immediate && System.nanoTime() < saveAfter) {
            return;
        }
        // The deadline is reset before the write, so after a failure the next retry waits another
        // half-second.
        saveAfter = System.nanoTime() + 500_000_000L;
        try {
            EarthPreferences.MINIMAP_ZOOM.set(zoom);
            EarthPreferences.save();
            pending = false;
        } catch (RuntimeException failure) {
            // Failures caused by I/O are tolerated; the value remains pending for a later save.
            Throwable cause = failure;
            // Walks to the root cause, stopping when an exception names itself as its cause.
            while (cause.getCause() != null && cause.getCause() != cause) {
                cause = cause.getCause();
            }
            // Only a root IOException is swallowed; pending stays true so a later flush tries
            // again.
            if (!(cause instanceof IOException)) {
                throw failure;
            }
            LogUtils.getLogger().warn("Could not save minimap zoom; will retry", failure);
        }
    }

    private MinimapFraming() {
    }
}

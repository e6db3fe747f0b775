/*
 * Reads the client's frame rate and its latest logged frame time.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.FrameTimer;

final class FrameMetrics {
    static int fps() {
        return Minecraft.f_91021_;
    }

    static double frameMillis() {
        final FrameTimer timer = Minecraft.m_91087_().m_91293_();
        final long[] log = timer.m_13764_();
        // floorMod wraps index 0 to the last slot (length 4 gives slot 3).
        return log[Math.floorMod(timer.m_13761_() - 1, log.length)] / 1_000_000.0;
    }

    private FrameMetrics() {}
}

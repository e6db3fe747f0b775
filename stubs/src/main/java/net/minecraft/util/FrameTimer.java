// Stand-in for the game's ring of recent frame durations (nanoseconds).
package net.minecraft.util;

public class FrameTimer {
    private final long[] log = new long[240];
    private int end;

    public void m_13755_(long nanos) {
        log[end] = nanos;
        end = (end + 1) % log.length;
    }

    public long[] m_13764_() {
        return log;
    }

    public int m_13761_() {
        return end;
    }
}

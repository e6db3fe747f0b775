package io.github.lanlara.kltytonui.script.neon.host;

/**
 * JavaScript {@code undefined}, distinct from Java {@code null}/JavaScript {@code null}.
 */
public enum NeonUndefined {
    /**
     * Single marker value, so identity comparison against INSTANCE is enough.
     */
    INSTANCE;

    @Override
    public String toString() {
        return "undefined";
    }
}

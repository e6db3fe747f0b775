package io.github.lanlara.kltytonui.util;

public final class KuiLog {
    private KuiLog() {
    }

    /** A script source name as logs show it. */
    public static String source(String source) {
        // Null and blank names both log as "<anonymous>".
        return source == null || source.isBlank() ? "<anonymous>" : source;
    }
}

/*
 * Abstraction over a web view backend that may be absent. Callers can check isAvailable, create
 * Views from a URL and pixel size, and drive them with navigation, script evaluation and mouse and
 * keyboard input. Each View also gives access to a Channel holding a ByteBuffer. Messaging is
 * optional per backend, since its default methods throw.
 */
package io.github.lanlara.kltytonui.spi;

import java.nio.ByteBuffer;

public interface KuiWebViewService {
    /**
     * These are distinct codes from 0 to 3. The six-argument create passes its captureQuality to
     * View.setCaptureQuality without a range check.
     */
    int CAPTURE_AUTO = 0;
    int CAPTURE_STREAM = 1;
    int CAPTURE_LOSSLESS = 2;
    int CAPTURE_FAST = 3;

    boolean isAvailable();

    default String backendName() {
        return "none";
    }

    default String unavailableReason() {
        // This is empty when the backend is available. Otherwise it is built from backendName, so
        // a backend that keeps the default name reports "none backend unavailable".
        return isAvailable() ? "" : backendName() + " backend unavailable";
    }

    View create(String url, int width, int height, boolean transparent, int frameIntervalMs);

    default View create(String url, int width, int height, boolean transparent, int frameIntervalMs, int captureQuality) {
        View view = create(url, width, height, transparent, frameIntervalMs);
        // A null view from the five-argument create is returned as is, and the quality call is
        // skipped.
        if (view != null) {
            view.setCaptureQuality(captureQuality);
        }
        return view;
    }

    interface View {
        long id();

        boolean isValid();

        void navigate(String url);

        void resize(int width, int height, double scale);

        void setFrameInterval(int frameIntervalMs);

        void setAutoCapture(boolean autoCapture);

        /** Per-view screen-cast quality. */
        void setCaptureQuality(int quality);

        void setFocus(boolean focus);

        void mouseMove(int x, int y, int modifiers);

        void mouseButton(int button, boolean down, boolean pressed, int x, int y, int modifiers);

        void mouseWheel(int delta, boolean horizontal, int x, int y, int modifiers);

        void mouseLeave();

        void keyDown(String key, String code, int virtualKey, boolean printable);

        void keyUp(String key, String code, int virtualKey);

        void keyText(String text);

        void eval(String script);

        default void enableBridge(boolean enabled) {
            // Each of the three messaging defaults throws UnsupportedOperationException, so a
            // backend without messaging fails on any of these calls.
            throw new UnsupportedOperationException("WebView backend does not support messaging");
        }

        default String[] drainMessages() {
            throw new UnsupportedOperationException("WebView backend does not support messaging");
        }

        default boolean postMessage(long generation, String json) {
            throw new UnsupportedOperationException("WebView backend does not support messaging");
        }

        Channel channel();

        String status();

        void close();
    }

    interface Channel {
        ByteBuffer buffer();

        void close();
    }
}

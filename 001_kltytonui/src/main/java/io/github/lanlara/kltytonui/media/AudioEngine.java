package io.github.lanlara.kltytonui.media;

/** Page audio playback; no element of this build plays audio. */
public final class AudioEngine {
    private AudioEngine() {
    }

    /**
     * Empty, so calling it every frame costs only the call.
     */
    public static void tick() {
    }
}

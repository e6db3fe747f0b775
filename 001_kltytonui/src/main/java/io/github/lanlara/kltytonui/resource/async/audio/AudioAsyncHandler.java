package io.github.lanlara.kltytonui.resource.async.audio;

/** Applies finished audio loads on the client thread; no element of this build loads audios, so none are queued. */
public final class AudioAsyncHandler {
    public static final AudioAsyncHandler INSTANCE = new AudioAsyncHandler();

    private AudioAsyncHandler() {
    }

    /**
     * Does nothing, so callers may call it every frame.
     */
    public void tickApplyQueue() {
    }
}

package io.github.lanlara.kltytonui.resource.async.image;

/** Applies finished image loads on the client thread; no element of this build loads images, so none are queued. */
public final class ImageAsyncHandler {
    public static final ImageAsyncHandler INSTANCE = new ImageAsyncHandler();

    private ImageAsyncHandler() {
    }

    /**
     * Does nothing, so callers may call it every frame.
     */
    public void tickApplyQueue() {
    }
}

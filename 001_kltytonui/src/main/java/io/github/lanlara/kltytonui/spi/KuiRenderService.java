package io.github.lanlara.kltytonui.spi;

import org.joml.Matrix4f;

/** Off-screen targets for page paint caches. */
public interface KuiRenderService {
    /** A w×h target, with a depth buffer when depth is set; null when one cannot be made. */
    FboHandle createOffscreenTarget(int width, int height, boolean depth);

    void enableStencil(FboHandle target);

    void destroyBackgroundTarget(FboHandle target);

    /** Draws the target's texture over width×height layout pixels through the pose. */
    void drawOffscreenTexture(Matrix4f pose, FboHandle target, int width, int height);

    /** Binds the target for drawing until the scope closes. */
    Scope pushBackgroundTarget(FboHandle target);

    void clear(FboHandle target, float r, float g, float b, float a);

    void clearStencilBuffer();

    /**
     * close() declares no checked exception, so try-with-resources on a Scope needs no catch.
     */
    interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}

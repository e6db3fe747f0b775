package io.github.lanlara.kltytonui.spi;

/** An off-screen target: a framebuffer with a color texture and, once needed, a depth-stencil buffer. */
public final class FboHandle {
    public final int width;
    public final int height;
    public final int framebuffer;
    public final int texture;
    /**
     * Zero until a depth-stencil buffer is attached; the only non-final field.
     */
    public int depthStencil;

    public FboHandle(int width, int height, int framebuffer, int texture) {
        this.width = width;
        this.height = height;
        this.framebuffer = framebuffer;
        this.texture = texture;
    }
}

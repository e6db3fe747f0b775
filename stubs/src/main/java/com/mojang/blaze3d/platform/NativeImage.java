// Stand-in for the game's native image: RGBA pixels in native memory, each set as an ABGR int.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {
    private final int width, height;
    private final ByteBuffer pixels;

    /**
     * calloc is ignored: the memory is always zeroed, unlike the game.
     */
    public NativeImage(int width, int height, boolean calloc) {
        this.width = width;
        this.height = height;
        pixels = MemoryUtil.memCalloc(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void m_84988_(int x, int y, int abgr) {
        pixels.putInt((y * width + x) * 4, abgr);
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    /** The pixels, red first in each. */
    public ByteBuffer pixels() {
        return pixels.duplicate();
    }

    @Override
    public void close() {
        MemoryUtil.memFree(pixels);
    }
}

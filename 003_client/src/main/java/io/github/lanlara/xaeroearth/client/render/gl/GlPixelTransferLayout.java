/*
 * Saves the seven pack or unpack pixel-store parameters, sets them to a fixed layout, and restores
 * the saved values on close, so an instance brackets one pixel transfer, for example in
 * try-with-resources. Row length, skips and image height become 0, alignment becomes 4, and byte
 * swapping turns on only when the requested order differs from the platform's native order.
 */
package io.github.lanlara.xaeroearth.client.render.gl;

import java.nio.ByteOrder;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public final class GlPixelTransferLayout implements AutoCloseable {
    /**
     * Both tables list the same parameters in the same order; the constructor depends on index 3
     * being alignment and index 4 being swap bytes in each.
     */
    private static final int[] PACK = {
            GL11.GL_PACK_ROW_LENGTH, GL11.GL_PACK_SKIP_ROWS,
            GL11.GL_PACK_SKIP_PIXELS, GL11.GL_PACK_ALIGNMENT, GL11.GL_PACK_SWAP_BYTES,
            GL12.GL_PACK_IMAGE_HEIGHT, GL12.GL_PACK_SKIP_IMAGES
    };
    private static final int[] UNPACK = {
            GL11.GL_UNPACK_ROW_LENGTH, GL11.GL_UNPACK_SKIP_ROWS,
            GL11.GL_UNPACK_SKIP_PIXELS, GL11.GL_UNPACK_ALIGNMENT, GL11.GL_UNPACK_SWAP_BYTES,
            GL12.GL_UNPACK_IMAGE_HEIGHT, GL12.GL_UNPACK_SKIP_IMAGES
    };
    private final int[] keys;
    private final int[] previous;

    public static GlPixelTransferLayout pack(ByteOrder order) { return new GlPixelTransferLayout(PACK, order); }
    public static GlPixelTransferLayout unpack(ByteOrder order) { return new GlPixelTransferLayout(UNPACK, order); }

    private GlPixelTransferLayout(int[] keys, ByteOrder order) {
        this.keys = keys;
        previous = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Each value is read before it is overwritten so close can put it back.
            previous[i] = GL11.glGetInteger(keys[i]);
            // Index 3 is the alignment, index 4 swaps bytes when the requested order differs from native.
            GL11.glPixelStorei(keys[i], i == 3 ? 4 : i == 4 && order != ByteOrder.nativeOrder() ? 1 : 0);
        }
    }

    @Override
    public void close() {
        for (int i = 0; i < keys.length; i++) GL11.glPixelStorei(keys[i], previous[i]);
    }
}

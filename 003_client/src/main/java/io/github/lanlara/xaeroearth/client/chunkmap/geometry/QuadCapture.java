/*
 * Opens a per-thread capture scope. While it is open, the geometry hooks that call in here emit
 * one four-index face instead of their triangle indices and stamp a material code into each quad.
 * `open` rejects nesting on the same thread and `close` clears the slot. Outside a scope, every
 * static hook leaves its input unchanged.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.geometry;

import java.nio.ByteBuffer;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class QuadCapture implements AutoCloseable {
    private static final int[] FACE = {0, 1, 2, 3};
    private static final ThreadLocal<QuadCapture> REQUEST = new ThreadLocal<>();
    private boolean compact;
    private int material;

    public static QuadCapture open() {
        if (REQUEST.get() != null) {
            throw new IllegalStateException("Nested map face capture");
        }
        QuadCapture capture = new QuadCapture();
        REQUEST.set(capture);
        return capture;
    }

    /**
     * Without an open capture the given indices are returned as they are. Otherwise the capture is
     * marked compact and the shared `FACE` array is returned.
     */
    public static int[] vertices(int[] triangles) {
        QuadCapture capture = REQUEST.get();
        if (capture == null) return triangles;
        capture.compact = true;
        return FACE;
    }

    public static void material(BlockState state, boolean fluid) {
        QuadCapture capture = REQUEST.get();
        if (capture == null) return;
        int id = Block.m_49956_(fluid ? state.m_60819_().m_76188_() : state);
        // The id is shifted left with the fluid flag in bit 0: id 5 as a fluid gives (6 << 1) | 1
        // = 13.
        capture.material = ((id + 1) << 1) | (fluid ? 1 : 0);
    }

    public static void writeMaterial(ByteBuffer quad) {
        QuadCapture capture = REQUEST.get();
        if (capture == null) return;
        // One material byte goes into the last byte of each of the four 32-byte vertices
        for (int i = 0; i < 4; i++) {
            // Vertex i gets byte i of the material, lowest first: 13 gives 13, 0, 0, 0.
            quad.put(i * 32 + 31, (byte) (capture.material >>> (i * 8)));
        }
    }

    public boolean compact() {
        return this.compact;
    }

    @Override
    public void close() {
        // Clears the thread's slot unconditionally, so a later `open` on this thread succeeds.
        REQUEST.remove();
    }

    private QuadCapture() {
    }
}

package io.github.lanlara.kltytonui.chunkmap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;

/**
 * A triangle mesh in native memory, decoded from its little-endian form: a 32-byte header of eight
 * 4-byte fields (kind 1296651585, version 1, vertex count, opaque count, float minY, float maxY,
 * stride 32, 0), then the vertices, opaque ones first, in the layout of {@link KuiChunkMeshBaker}.
 */
public final class KuiNativeMesh implements AutoCloseable {
    public record Range(int count) {
    }

    /**
     * decode checks both; the stride must match the 32-byte vertex layout.
     */
    private static final int KIND = 1296651585, STRIDE = 32;
    private final ByteBuffer vertices;
    private final int vertexCount;
    private final Range opaque;
    private final float minY, maxY;
    private boolean closed;

    private KuiNativeMesh(ByteBuffer vertices, int vertexCount, int opaque, float minY, float maxY) {
        this.vertices = vertices;
        this.vertexCount = vertexCount;
        this.opaque = new Range(opaque);
        this.minY = minY;
        this.maxY = maxY;
    }

    public static KuiNativeMesh decode(byte[] data) throws IOException {
        ByteBuffer input = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The length is tested first, so a short array fails with IOException rather than a buffer
        // underflow.
        if (data.length < 32 || input.getInt() != KIND || input.getInt() != 1) throw new IOException("Not a kltytonui mesh");
        int count = input.getInt(), opaque = input.getInt();
        float minY = input.getFloat(), maxY = input.getFloat();
        // The long product keeps count * 32 from overflowing; the body must be exactly count
        // vertices, e.g. 96 bytes for 3.
        if (input.getInt() != STRIDE || input.getInt() != 0 || count < 0 || opaque < 0 || opaque > count
                || input.remaining() != (long) count * STRIDE) throw new IOException("Invalid kltytonui mesh");
        // At least one byte, so that an empty mesh still has an allocation to free.
        ByteBuffer vertices = MemoryUtil.memAlloc(Math.max(1, input.remaining()));
        // The copy lets the byte array be dropped once decode returns.
        vertices.put(input).flip();
        return new KuiNativeMesh(vertices, count, opaque, minY, maxY);
    }

    public ByteBuffer vertices() {
        return vertices.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    }

    public int vertexCount() {
        return vertexCount;
    }

    public Range opaque() {
        return opaque;
    }

    public float minY() {
        return minY;
    }

    public float maxY() {
        return maxY;
    }

    @Override
    public synchronized void close() {
        // Flagged under the lock so memory is freed once even with concurrent closes.
        if (closed) return;
        closed = true;
        MemoryUtil.memFree(vertices);
    }
}

/*
 * Uploads a terrain surface's color and height rows into a pair of textures a few rows at a time,
 * so one large surface is spread across many calls to update. Subclasses supply the texture type T
 * and how to allocate, match, fill and release it. Each call to update writes a budgeted slice of
 * the pending surface into the back texture. Once every row is written, the back and front
 * textures swap and the pending surface becomes visible. One native scratch buffer is reused for
 * every slice and is freed only by close.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;

abstract class SurfaceTransfer<T> implements AutoCloseable {
    /**
     * Byte budget for one update call, shared between color rows and height rows.
     */
    private static final int UPLOAD_BYTES = 2 * 1024 * 1024;
    private final ByteOrder order;
    private NativeTerrainScene.Surface visible;
    private NativeTerrainScene.Surface pending;
    private T front, back;
    private ByteBuffer buffer;
    private int colorRow, heightRow;

    SurfaceTransfer(ByteOrder order) {
        this.order = order;
    }

    /**
     * True while an upload is unfinished or the shown surface is not the requested one.
     */
    final boolean hasWork(NativeTerrainScene.Surface next) {
        return pending != null || visible != next;
    }

    final void update(NativeTerrainScene.Surface next) {
        if (next == null) {
            reset();
            return;
        }
        // A pending upload is abandoned only when the new surface shares no area with it. An
        // overlapping request lets the current upload finish first and is started on a later call,
        // because visible still differs from next.
        if (pending != null && pending != next && disjoint(pending, next)) pending = null;
        if (pending == null) {
            if (visible == next) return;
            if (next.width() < 1 || next.depth() < 1 || next.step() < 1
                    || next.rgba().length != Math.multiplyExact(Math.multiplyExact(next.width(), next.depth()), 4))
                throw new IllegalArgumentException("Invalid surface dimensions");
            // The back texture is kept when the subclass says it fits the new surface; otherwise
            // it is replaced.
            if (back != null && !matches(back, next)) {
                release(back);
                back = null;
            }
            if (back == null) back = allocate(next);
            pending = next;
            heightRow = 0;
            colorRow = 0;
        }
        // The first upload, with nothing visible yet, may use twice the per-call budget.
        int rowBytes = Math.multiplyExact(pending.width(), 4), rows = Math.max(1,
                (visible == null ? UPLOAD_BYTES * 2 : UPLOAD_BYTES) / rowBytes), colors = Math.min(rows, pending.depth() - colorRow);
        if (colors > 0) {
            ByteBuffer data = buffer(colors * rowBytes);
            data.put(pending.rgba(), colorRow * rowBytes, colors * rowBytes).flip();
            color(back, data, pending.width(), colorRow, colors);
            colorRow += colors;
        }
        // Height rows only get whatever row budget the color rows left over.
        int heights = Math.min(rows - colors, pending.heightTextureRows() - heightRow);
        if (heights > 0) {
            ByteBuffer data = buffer(heights * rowBytes);
            pending.writeHeightRows(data, heightRow, heights);
            data.flip();
            height(back, data, pending.width(), heightRow, heights);
            heightRow += heights;
        }
        if (colorRow == pending.depth() && heightRow == pending.heightTextureRows()) {
            // The old front becomes the next back texture, so the next upload can reuse it.
            T previous = front;
            front = back;
            back = previous;
            visible = pending;
            pending = null;
        }
    }

    final T textures() {
        return front;
    }

    final NativeTerrainScene.Surface surface() {
        return visible;
    }

    private static boolean disjoint(NativeTerrainScene.Surface a, NativeTerrainScene.Surface b) {
        // Each extent is the half-open span from x or z to that plus size times step. Long
        // arithmetic keeps the sum from overflowing int.
        return a.x() + (long) a.width() * a.step() <= b.x()
                || b.x() + (long) b.width() * b.step() <= a.x()
                || a.z() + (long) a.depth() * a.step() <= b.z()
                || b.z() + (long) b.depth() * b.step() <= a.z();
    }

    private ByteBuffer buffer(int bytes) {
        // The buffer only grows, and the new block is allocated before the old one is freed.
        if (buffer == null || buffer.capacity() < bytes) {
            ByteBuffer next = MemoryUtil.memAlloc(bytes).order(order);
            if (buffer != null) MemoryUtil.memFree(buffer);
            buffer = next;
        }
        return buffer.clear();
    }

    abstract boolean matches(T texture, NativeTerrainScene.Surface surface);

    abstract T allocate(NativeTerrainScene.Surface surface);

    abstract void color(T texture, ByteBuffer data, int width, int row, int rows);

    abstract void height(T texture, ByteBuffer data, int width, int row, int rows);

    abstract void release(T texture);

    /**
     * The scratch buffer is kept here; only close frees it.
     */
    final void reset() {
        if (front != null) release(front);
        if (back != null) release(back);
        back = null;
        front = null;
        pending = null;
        visible = null;
    }

    @Override
    public final void close() {
        reset();
        if (buffer != null) {
            MemoryUtil.memFree(buffer);
            buffer = null;
        }
    }
}

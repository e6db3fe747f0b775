/*
 * Copies map region textures' colors back from the GPU without stalling the render thread. read
 * queues each copy into a pixel pack buffer behind a fence. poll later drains finished copies in
 * issue order and hands each caller its bytes. close drops whatever is still queued. Pack buffers
 * are recycled through a pool, and one native staging buffer is shared by all copies. Every call
 * makes OpenGL calls, so it needs the thread that owns the context.
 */
package io.github.lanlara.xaeroearth.client.bridge;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.function.Consumer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryUtil;

import xaero.map.region.texture.RegionTexture;

final class MapTextureReadback implements AutoCloseable {
    static final int SURFACE_TEXELS = 1024 * 1024;
    /**
     * 16384 bytes is 4096 RGBA texels at four bytes each.
     */
    private static final int BYTES = 16384;
    /**
     * pending holds issued copies in issue order, while available holds drained pack buffers ready
     * for reuse.
     */
    private final ArrayDeque<Transfer> pending = new ArrayDeque<>();
    private final ArrayDeque<Integer> available = new ArrayDeque<>();
    private ByteBuffer staging;

    static boolean exists(RegionTexture<?> texture) {
        return texture.getGlColorTexture() > 0;
    }

    static boolean canRead(RegionTexture<?> texture) {
        return exists(texture);
    }

    /**
     * Reads the CPU-side colors synchronously, and returns null unless they are RGBA and hold at
     * least BYTES bytes.
     */
    static byte[] colors(RegionTexture<?> texture) {
        ByteBuffer buffer = texture.getDirectColorBuffer();
        if (buffer == null || texture.getColorBufferFormat() != GL11.GL_RGBA || buffer.capacity() < BYTES) {
            return null;
        }
        byte[] result = new byte[BYTES];
        // duplicate().clear() reads from position zero without moving the texture buffer's own
        // position or limit.
        buffer.duplicate().clear().get(result);
        return result;
    }

    /**
     * complete gets the colors only during a later poll. done runs once per call, whether the copy
     * finishes, fails, is dropped by close or this call throws.
     */
    void read(RegionTexture<?> texture, Consumer<byte[]> complete, Runnable done) {
        if (staging == null) {
            staging = MemoryUtil.memAlloc(BYTES);
        }
        // Bindings and pack settings are saved so the finally block restores the renderer's state.
        int prevActive = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int prevTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int prevPackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int prevRowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
        int prevSkipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
        int prevSkipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
        int prevAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        int buffer = available.isEmpty() ? GL15.glGenBuffers() : available.removeFirst();
        boolean queued = false;
        try {
            GlStateManager._glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffer);
            // glGetTexImage writes the whole level-zero image, so the texture must fit in BYTES.
            GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, (long) BYTES, GL15.GL_STREAM_READ);
            // Zero row length and skips with alignment 4 pack rows tightly, because each RGBA row
            // is already a multiple of four bytes.
            GlStateManager._pixelStore(GL11.GL_PACK_ROW_LENGTH, 0);
            GlStateManager._pixelStore(GL11.GL_PACK_SKIP_ROWS, 0);
            GlStateManager._pixelStore(GL11.GL_PACK_SKIP_PIXELS, 0);
            GlStateManager._pixelStore(GL11.GL_PACK_ALIGNMENT, 4);
            GlStateManager._bindTexture(texture.getGlColorTexture());
            // With a pack buffer bound, the last argument is an offset into that buffer, so the
            // copy is queued on the GPU instead of returning pixels now.
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
            long fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            if (fence == 0L) {
                throw new IllegalStateException("Cannot fence Xaero map texture transfer");
            }
            pending.addLast(new Transfer(buffer, fence, complete, done));
            queued = true;
        } finally {
            GlStateManager._glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, prevPackBuffer);
            GlStateManager._pixelStore(GL11.GL_PACK_ROW_LENGTH, prevRowLength);
            GlStateManager._pixelStore(GL11.GL_PACK_SKIP_ROWS, prevSkipRows);
            GlStateManager._pixelStore(GL11.GL_PACK_SKIP_PIXELS, prevSkipPixels);
            GlStateManager._pixelStore(GL11.GL_PACK_ALIGNMENT, prevAlignment);
            GlStateManager._bindTexture(prevTexture);
            GlStateManager._activeTexture(prevActive);
            // If anything failed before queuing, the buffer is deleted rather than pooled and done
            // runs here while the exception propagates.
            if (!queued) {
                GL15.glDeleteBuffers(buffer);
                done.run();
            }
        }
    }

    void poll() {
        if (pending.isEmpty()) {
            return;
        }
        while (!pending.isEmpty()) {
            Transfer request = pending.getFirst();
            // A zero timeout makes this a non-blocking check, and the flush bit submits the fence
            // so it can signal. The loop stops at the first copy still running.
            int status = GL32.glClientWaitSync(request.fence, GL32.GL_SYNC_FLUSH_COMMANDS_BIT, 0L);
            if (status == GL32.GL_TIMEOUT_EXPIRED) {
                break;
            }
            pending.removeFirst();
            GL32.glDeleteSync(request.fence);
            try {
                // A failed wait deletes the buffer and skips complete, but the outer finally still
                // runs done.
                if (status == GL32.GL_WAIT_FAILED) {
                    LogUtils.getLogger().warn("Cannot read the completed Xaero map texture transfer");
                    GL15.glDeleteBuffers(request.buffer);
                    continue;
                }
                int prevPackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
                byte[] colors = new byte[BYTES];
                try {
                    GlStateManager._glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, request.buffer);
                    staging.clear();
                    GL15.glGetBufferSubData(GL21.GL_PIXEL_PACK_BUFFER, 0L, staging);
                    staging.get(colors);
                } finally {
                    GlStateManager._glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, prevPackBuffer);
                    // The buffer goes back to the pool even if reading it threw.
                    available.addLast(request.buffer);
                }
                // If complete throws, done still runs and later transfers wait for the next poll.
                request.complete.accept(colors);
            } finally {
                request.done.run();
            }
        }
    }

    @Override
    public void close() {
        // Queued copies lose their fences and buffers, and done runs without complete.
        for (Transfer request : pending) {
            GL32.glDeleteSync(request.fence);
            GL15.glDeleteBuffers(request.buffer);
            request.done.run();
        }
        pending.clear();
        for (int buffer : available) {
            GL15.glDeleteBuffers(buffer);
        }
        available.clear();
        if (staging != null) {
            MemoryUtil.memFree(staging);
            staging = null;
        }
    }

    private record Transfer(int buffer, long fence, Consumer<byte[]> complete, Runnable done) {
    }
}

/*
 * Copies baked tiles from GPU textures into CPU images without stalling. submit queues three
 * glGetTexImage reads into one pixel pack buffer and places a fence after them. Later poll calls
 * check the oldest fence without waiting and copy that buffer into the image. At most four
 * transfers are in flight, and they finish in submission order. Used buffers go into available for
 * reuse. close cancels all unfinished futures.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

public final class GlProjectedTileReadback implements AutoCloseable {
    /**
     * The packed buffer holds low color, then high color, then depth. For a 2x2 image: PIXELS 4,
     * COLOR_BYTES 4*4*2 = 32, DEPTH_BYTES 4*4 = 16, BYTES 80, with offsets 0, 32 and 64.
     */
    private static final int PIXELS = ProjectedGrid.IMAGE_PIXELS * ProjectedGrid.IMAGE_PIXELS;
	private static final int COLOR_BYTES = PIXELS * 4
		* Short.BYTES;
	private static final int DEPTH_BYTES = PIXELS * Float.BYTES;
    private static final int BYTES = COLOR_BYTES * 2 + DEPTH_BYTES;
    /**
     * Once this many transfers are queued, submit returns empty instead of queuing more.
     */
    private static final int MAX_PENDING = 4;

    /**
     * Owns a buffer, a fence and an image until poll or close settles it. The image is closed on
     * every path where the future does not end up holding it.
     */
    private record Transfer(
        int buffer,
        long fence,
        ProjectedTileStore.Image image,
        CompletableFuture<ProjectedTileStore.Image> result
    ) {}

    private final ArrayDeque<Transfer> pending = new ArrayDeque<>();
    /**
     * Buffer names ready for reuse. Each one already has BYTES of storage, so only newly generated
     * buffers are sized in submit.
     */
    private final ArrayDeque<Integer> available = new ArrayDeque<>();
    private boolean closed;

    /**
     * Returns empty when the queue is full. Otherwise it returns a future completed by a later
     * poll. The image must have forward depth. Pack buffer, pack layout, texture binding and
     * active unit are restored on return.
     */
    public Optional<CompletableFuture<ProjectedTileStore.Image>> submit(
        GlProjectedTileBaker.Tile tile,
        ProjectedTileStore.Image image
    ) {
        requireClientThread();
        if (closed) {
            throw new IllegalStateException("Projected tile readback is closed");
        }
        if (image.reverseDepth()) {
            throw new IllegalArgumentException("OpenGL projected images require forward depth");
        }
        if (pending.size() >= MAX_PENDING) {
            return Optional.empty();
        }

        int active = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int pack = GL11.glGetInteger(GL30.GL_PIXEL_PACK_BUFFER_BINDING);
        int row = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
        int skipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
        int skipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
        int align = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        int swap = GL11.glGetInteger(GL11.GL_PACK_SWAP_BYTES);
        boolean created = available.isEmpty();
        int buffer = created ? GL15.glGenBuffers() : available.removeFirst();
        boolean submitted = false;
        try {
            GlStateManager._glBindBuffer(GL30.GL_PIXEL_PACK_BUFFER, buffer);
            // Storage is allocated once per buffer, so a reused buffer is not sized again.
            if (created) {
                GL15.glBufferData(GL30.GL_PIXEL_PACK_BUFFER, BYTES, GL15.GL_STREAM_READ);
            }
            // Tightly packed rows with no skips, so each texture fills a contiguous block at its
            // offset. Rows of 8 or 4 bytes per pixel always meet the 4-byte alignment.
            GlStateManager._pixelStore(GL11.GL_PACK_ROW_LENGTH, 0);
            GlStateManager._pixelStore(GL11.GL_PACK_SKIP_ROWS, 0);
            GlStateManager._pixelStore(GL11.GL_PACK_SKIP_PIXELS, 0);
            GlStateManager._pixelStore(GL11.GL_PACK_ALIGNMENT, 4);
            // Bytes are swapped only on big-endian hosts, following the native byte order.
            GlStateManager._pixelStore(GL11.GL_PACK_SWAP_BYTES,
                ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 1 : 0);

			// With a pack buffer bound, the last glGetTexImage argument is a byte offset into that
			// buffer, not a client pointer.
			GlStateManager._bindTexture(tile.lowColor());
			GL11.glGetTexImage(
				GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL30.GL_HALF_FLOAT, 0L
			);
			GlStateManager._bindTexture(tile.highColor());
			GL11.glGetTexImage(
				GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL30.GL_HALF_FLOAT, COLOR_BYTES
			);
			GlStateManager._bindTexture(tile.depth());
			GL11.glGetTexImage(
				GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT,
				COLOR_BYTES * 2L
			);

            // The fence marks the end of the three copies; poll maps the buffer only after it
            // signals.
            long fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            if (fence == 0L) {
                throw new IllegalStateException("Cannot fence projected tile readback");
            }
            CompletableFuture<ProjectedTileStore.Image> result = new CompletableFuture<>();
            pending.addLast(new Transfer(buffer, fence, image, result));
            submitted = true;
            return Optional.of(result);
        } finally {
            GlStateManager._glBindBuffer(GL30.GL_PIXEL_PACK_BUFFER, pack);
            GlStateManager._pixelStore(GL11.GL_PACK_ROW_LENGTH, row);
            GlStateManager._pixelStore(GL11.GL_PACK_SKIP_ROWS, skipRows);
            GlStateManager._pixelStore(GL11.GL_PACK_SKIP_PIXELS, skipPixels);
            GlStateManager._pixelStore(GL11.GL_PACK_ALIGNMENT, align);
            GlStateManager._pixelStore(GL11.GL_PACK_SWAP_BYTES, swap);
            GlStateManager._bindTexture(texture);
            GlStateManager._activeTexture(active);
            // On any failure before queuing, the buffer is deleted instead of returned to
            // available, whether it was new or reused.
            if (!submitted) {
                GL15.glDeleteBuffers(buffer);
            }
        }
    }

    /**
     * Examines only the oldest transfer, so each call completes at most one and later transfers
     * wait behind it.
     */
    public void poll() {
        requireClientThread();
        if (pending.isEmpty()) {
            return;
        }
        Transfer transfer = pending.getFirst();
        // The timeout is zero, so this never blocks. The flush bit makes sure the fence is sent so
        // it can eventually signal.
        int status = GL32.glClientWaitSync(transfer.fence(), GL32.GL_SYNC_FLUSH_COMMANDS_BIT, 0);
        if (status == GL32.GL_TIMEOUT_EXPIRED) {
            return;
        }
        pending.removeFirst();
        GL32.glDeleteSync(transfer.fence());
        // A failed wait deletes the buffer instead of recycling it, closes the image and fails the
        // future.
        if (status == GL32.GL_WAIT_FAILED) {
            GL15.glDeleteBuffers(transfer.buffer());
            transfer.image().close();
            transfer.result().completeExceptionally(
                new IllegalStateException("Projected tile GPU fence failed")
            );
            return;
        }

        int previous = GL11.glGetInteger(GL30.GL_PIXEL_PACK_BUFFER_BINDING);
        try {
            GlStateManager._glBindBuffer(GL30.GL_PIXEL_PACK_BUFFER, transfer.buffer());
            ByteBuffer data = GL30.glMapBufferRange(
                GL30.GL_PIXEL_PACK_BUFFER, 0L, BYTES, GL30.GL_MAP_READ_BIT
            );
            if (data == null) {
                throw new IllegalStateException("Cannot map projected tile pixel buffer");
            }
            boolean valid;
            try {
				// Each put advances the target buffer's position, so the mutable buffers need room
				// for their full slice. An overflow goes to the RuntimeException path.
				transfer.image().mutableLow().put(data.slice(0, COLOR_BYTES));
				transfer.image().mutableHigh().put(data.slice(COLOR_BYTES, COLOR_BYTES));
				transfer.image().mutableDepth().put(data.slice(COLOR_BYTES * 2, DEPTH_BYTES));
            } finally {
                // Unmapping runs even if a copy throws. A false result means the mapped data was
                // lost, so the image is treated as failed.
                valid = GL15.glUnmapBuffer(GL30.GL_PIXEL_PACK_BUFFER);
            }
            if (!valid) {
                throw new IllegalStateException("Projected tile pixel buffer became invalid");
            }
            // If the future was already completed, for example by a consumer cancelling it, nobody
            // owns the image, so it is closed here.
            if (!transfer.result().complete(transfer.image())) {
                transfer.image().close();
            }
        } catch (RuntimeException failure) {
            transfer.image().close();
            transfer.result().completeExceptionally(failure);
            LogUtils.getLogger().warn("Projected tile GPU readback failed", failure);
        } catch (Error failure) {
            transfer.image().close();
            transfer.result().completeExceptionally(failure);
            throw failure;
        } finally {
            GlStateManager._glBindBuffer(GL30.GL_PIXEL_PACK_BUFFER, previous);
            available.addLast(transfer.buffer());
        }
    }

    @Override
    public void close() {
        requireClientThread();
        if (closed) {
            return;
        }
        closed = true;
        // Unfinished transfers are dropped without waiting: their fences and buffers are deleted,
        // their images closed and their futures cancelled.
        for (Transfer transfer : pending) {
            GL32.glDeleteSync(transfer.fence());
            GL15.glDeleteBuffers(transfer.buffer());
            transfer.image().close();
            transfer.result().completeExceptionally(
                new CancellationException("Projected tile readback closed")
            );
        }
        pending.clear();
        for (int buffer : available) {
            GL15.glDeleteBuffers(buffer);
        }
        available.clear();
    }

    private static void requireClientThread() {
        if (!Minecraft.m_91087_().m_18695_()) {
            throw new IllegalStateException("Projected tile readback must use the client thread");
        }
    }
}

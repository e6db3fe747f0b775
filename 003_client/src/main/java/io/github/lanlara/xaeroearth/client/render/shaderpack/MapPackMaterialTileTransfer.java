/*
 * Moves material tiles between GPU textures and a ProjectedTileStore. submit starts an
 * asynchronous read of a Tile's colour layers and depth into a pixel pack buffer and queues it
 * behind a fence. poll, called repeatedly, takes the oldest readback once its fence signals,
 * copies it into a ProjectedTileStore.Image and hands that to the store's asynchronous write.
 * upload goes the other way, synchronously. Pack buffers are recycled through a pool, and at most
 * three tiles are queued or being written at once.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.logging.LogUtils;

import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedTileStore;
import io.github.lanlara.xaeroearth.client.render.gl.GlPixelTransferLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

final class MapPackMaterialTileTransfer implements AutoCloseable {
    private static final int SIZE = 258;
    /**
     * Colour part of the buffer: 258*258*6*4*2 = 3,195,072 bytes; depth floats follow at this
     * offset.
     */
    private static final int COLOR_BYTES = SIZE * SIZE * MapPackMaterialTileTextures.PLANES * 4 * Short.BYTES;
    /**
     * One buffer holds a whole tile: colour at offset 0, then 258*258 depth floats (266,256 bytes)
     * at COLOR_BYTES.
     */
    private static final long BYTES = MapPackMaterialTileTextures.TILE_BYTES;
    /**
     * Counts queued readbacks plus unfinished store writes.
     */
    private static final int LIMIT = 3;

    private record Pending(int buffer, long fence, ProjectedTileStore store,
                           ProjectedTileStore.WriteTicket ticket, String fingerprint,
                           double x, double y, double z,
                           boolean reversed) {
    }

    private final ArrayDeque<Pending> pending = new ArrayDeque<>();
    /**
     * Buffers already sized to BYTES, so glBufferData runs only for new ones.
     */
    private final ArrayDeque<Integer> available = new ArrayDeque<>();
    /**
     * Atomic because the write's completion callback, which lowers it, may run on another thread.
     */
    private final AtomicInteger writing = new AtomicInteger();

    /**
     * At the cap it returns false having changed nothing, and it returns true once the readback is
     * queued; if a step throws, the reserved ticket is closed and the buffer deleted instead of
     * pooled.
     */
    boolean submit(MapPackMaterialTileTextures.Tile tile, boolean reversed, ProjectedTileStore store,
                   String slot, String fingerprint) {
        if (pending.size() + writing.get() >= LIMIT) return false;
        boolean create = available.isEmpty();
        int buffer = create ? GL15.glGenBuffers() : available.removeFirst();
        int previous = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int previousPlanes = GL11.glGetInteger(GL30.GL_TEXTURE_BINDING_2D_ARRAY);
        int previousDepth = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        ProjectedTileStore.WriteTicket ticket = store.reserve(slot);
        boolean queued = false;
        try (GlPixelTransferLayout pixels = GlPixelTransferLayout.pack(ByteOrder.LITTLE_ENDIAN)) {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffer);
            if (create) GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, BYTES, GL15.GL_STREAM_READ);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, tile.planes());
            // With a pack buffer bound the last argument is a byte offset into it, so colour lands
            // at 0 and depth at COLOR_BYTES.
            GL11.glGetTexImage(GL30.GL_TEXTURE_2D_ARRAY, 0, GL11.GL_RGBA,
                    GL30.GL_HALF_FLOAT, 0L);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tile.depth());
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT,
                    GL11.GL_FLOAT, (long) COLOR_BYTES);
            long fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            if (fence == 0L)
                throw new IllegalStateException("Cannot fence shader-pack material readback");
            pending.addLast(new Pending(buffer, fence, store, ticket, fingerprint, tile.x(), tile.y(), tile.z(), reversed));
            queued = true;
            return true;
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousDepth);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, previousPlanes);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, previous);
            if (!queued) {
                ticket.close();
                GL15.glDeleteBuffers(buffer);
            }
        }
    }

    /**
     * Handles at most the oldest readback per call; the zero timeout keeps the check non-blocking,
     * and the flush bit submits pending commands so the fence can eventually signal.
     */
    void poll() {
        if (pending.isEmpty()) return;
        Pending next = pending.getFirst();
        int ready = GL32.glClientWaitSync(next.fence(), GL32.GL_SYNC_FLUSH_COMMANDS_BIT, 0L);
        if (ready == GL32.GL_TIMEOUT_EXPIRED) return;
        pending.removeFirst();
        GL32.glDeleteSync(next.fence());
        // After a failed wait the tile is dropped and its buffer deleted, not pooled.
        if (ready == GL32.GL_WAIT_FAILED) {
            next.ticket().close();
            GL15.glDeleteBuffers(next.buffer());
            LogUtils.getLogger().warn("Shader-pack material tile GPU fence failed");
            return;
        }
        int previous = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        ProjectedTileStore.Image image = null;
        try {
            image = ProjectedTileStore.Image.allocate(
                    next.x(), next.y(), next.z(), next.reversed(),
                    ProjectedTileStore.Image.ColorFormat.MATERIAL_RGBA16F);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, next.buffer());
            // The mapped bytes are split at COLOR_BYTES into the image's colour and depth buffers,
            // and the buffer is unmapped even if copying throws.
            ByteBuffer data = GL30.glMapBufferRange(GL21.GL_PIXEL_PACK_BUFFER, 0L, BYTES,
                    GL30.GL_MAP_READ_BIT);
            if (data == null)
                throw new IllegalStateException("Cannot map shader-pack material pixel buffer");
            boolean valid;
            try {
                image.mutableLow().put(data.slice(0, COLOR_BYTES));
                image.mutableDepth().put(data.slice(COLOR_BYTES, (int) (BYTES - COLOR_BYTES)));
            } finally {
                valid = GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
            }
            // A false unmap result means the contents were lost while mapped, so the copy is
            // discarded.
            if (!valid)
                throw new IllegalStateException("Shader-pack material pixel buffer was invalidated");
            ProjectedTileStore.Image saved = image;
            // Raised before the write so submit's cap already counts this tile; the callback or
            // the catch below lowers it again.
            writing.incrementAndGet();
            try {
                next.store().write(next.ticket(), next.fingerprint(), saved).whenComplete((ignored, failure) -> {
                    saved.close();
                    writing.decrementAndGet();
                    if (failure != null)
                        LogUtils.getLogger().debug("Cannot save shader-pack material tile", failure);
                });
                // The callback now owns the image, so the finally block must not close it.
                image = null;
            } catch (RuntimeException | Error failure) {
                writing.decrementAndGet();
                throw failure;
            }
        } catch (RuntimeException failure) {
            LogUtils.getLogger().warn("Cannot transfer shader-pack material tile", failure);
        } finally {
            // On every path past the fence wait, the ticket is closed, the old pack binding
            // restored and the buffer pooled.
            if (image != null) image.close();
            next.ticket().close();
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, previous);
            available.addLast(next.buffer());
        }
    }

    static void upload(MapPackMaterialTileTextures.Tile tile, ProjectedTileStore.Image image) {
        int previous = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        int previousPlanes = GL11.glGetInteger(GL30.GL_TEXTURE_BINDING_2D_ARRAY);
        int previousDepth = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try (GlPixelTransferLayout pixels = GlPixelTransferLayout.unpack(ByteOrder.LITTLE_ENDIAN)) {
            // Unbinding the unpack buffer makes image.low() and image.depth() be read as client
            // memory.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, tile.planes());
            GL12.glTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, 0, 0, 0, SIZE, SIZE,
                    MapPackMaterialTileTextures.PLANES, GL11.GL_RGBA,
                    GL30.GL_HALF_FLOAT, image.low());
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tile.depth());
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, SIZE, SIZE,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, image.depth());
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousDepth);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, previousPlanes);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previous);
        }
    }

    @Override
    public void close() {
        // Writes already handed to the store keep their images; their callbacks close them.
        for (Pending next : pending) {
            next.ticket().close();
            GL32.glDeleteSync(next.fence());
            GL15.glDeleteBuffers(next.buffer());
        }
        pending.clear();
        for (int buffer : available) GL15.glDeleteBuffers(buffer);
        available.clear();
    }
}

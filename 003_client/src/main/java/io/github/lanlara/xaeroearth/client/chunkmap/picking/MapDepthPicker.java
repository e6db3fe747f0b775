/*
 * Reads a 7×7 square of depth values around the mouse pointer from a GL depth texture or
 * framebuffer, then turns one of those samples back into a world position. captureTexture and
 * captureFramebuffer bind a read framebuffer and call captureBound. captureBound first polls the
 * earlier readback, then queues glReadPixels into a pixel pack buffer, sets a fence and records
 * the in-flight patch as pending. poll maps the buffer once the fence has signalled, copies the
 * floats into values and promotes pending to ready. pick answers only from ready, so captures must
 * keep running before picking can return results.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.picking;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

/**
 * Reconstructs clicked terrain from a native depth target. Depth around the pointer is read back
 * asynchronously through a pixel pack buffer guarded by a fence; picking reuses the newest
 * completed depth values between readbacks.
 */
public final class MapDepthPicker implements AutoCloseable {
    /**
     * Side of the patch read around the pointer; 7 gives 3 pixels on each side of the centre
     * pixel.
     */
    private static final int DIAMETER = 7;
    /**
     * Pack buffer size: 7 × 7 floats × 4 bytes = 196 bytes, which holds a full patch; patches
     * clipped at an edge use less.
     */
    private static final int BYTES = DIAMETER * DIAMETER * Float.BYTES;
    /**
     * 100 ms: how long a patch that still covers the pointer is reused before a fresh readback is
     * queued.
     */
    private static final long POINTER_REFRESH_NANOS = 100_000_000L;

    /**
     * Compared with equals in pick and captureBound, so a patch read under one View is never used
     * for a View with any differing component.
     */
    public record View(MapCamera camera, long scope, long terrain, long detail) {}
    /**
     * A null hit means a depth sample was read but shows nothing drawn there; pick itself returns
     * null when no usable sample exists.
     */
    public record Sample(Vec3 hit) {}

    /**
     * One readback: the View and target size it was taken for, its bottom-left pixel (x, y)
     * counted from the bottom as GL does, its size, and whether depth was stored reversed.
     */
    private record Patch(
        View view,
        int width,
        int height,
        int x,
        int y,
        int columns,
        int rows,
        boolean reversed
    ) {
        /**
         * Maps a pointer to a row-major index into values, with row 0 at the patch bottom as
         * glReadPixels writes it, or -1 outside the patch. E.g. pointer pixel (200, 500) with
         * origin (197, 497) and 7 columns gives 3 * 7 + 3 = 24, the centre.
         */
        int index(double mouseX, double mouseY) {
            int column = pixelX(view.camera(), width, mouseX) - x;
            int row = pixelY(view.camera(), height, mouseY) - y;
            return column >= 0 && column < columns && row >= 0 && row < rows
                ? row * columns + column
                : -1;
        }
    }

    /**
     * Depth floats of the latest completed patch; only the first columns × rows entries belong to
     * ready.
     */
    private final float[] values = new float[DIAMETER * DIAMETER];
    private int pixelBuffer;
    private int depthFramebuffer;
    /**
     * Non-zero while a readback is in flight; a new one is started only once this is cleared.
     */
    private long fence;
    private long lastCapture;
    private Patch pending;
    private Patch ready;

    public Sample pick(View view, double x, double y) {
        if (ready == null || !ready.view().equals(view)) {
            return null;
        }
        int i = ready.index(x, y);
        if (i < 0) {
            return null;
        }
        // Reversed depth stores 1 at the near plane, so it is flipped to the usual 0 near, 1 far.
        float depth = ready.reversed() ? 1.0F - values[i] : values[i];
        // Depth 1 is the cleared far value, so nothing was drawn under the pointer; NaN and
        // out-of-range values are treated the same way.
        if (!Float.isFinite(depth) || depth < 0.0F || depth >= 1.0F) {
            return new Sample(null);
        }
        // Centre of the sampled pixel as 0..1 across the target; i % columns and i / columns undo
        // the row-major index.
        float px = (ready.x() + i % ready.columns() + 0.5F) / ready.width();
        float py = (ready.y() + i / ready.columns() + 0.5F) / ready.height();
        MapCamera camera = view.camera();
        // Builds NDC with all three axes in -1..1 and maps it back through the inverse
        // view-projection; the result is relative to the camera, whose position is added below.
        Vector4f p = camera.viewProjectionMatrix()
            .invert()
            .transform(new Vector4f(px * 2.0F - 1.0F, py * 2.0F - 1.0F, depth * 2.0F - 1.0F, 1.0F));
        // A near-zero w would make the perspective divide blow up, so no result is given.
        if (!Float.isFinite(p.w()) || Math.abs(p.w()) < 0.00000001) {
            return null;
        }
        return new Sample(new Vec3(
            camera.x() + (double) p.x() / p.w(),
            camera.y() + (double) p.y() / p.w(),
            camera.z() + (double) p.z() / p.w()
        ));
    }

    /**
     * Attaches texture as the depth attachment of a private framebuffer only for this read and
     * detaches it in finally, so the framebuffer never keeps the caller's texture; texture 0 is
     * ignored.
     */
    public void captureTexture(
        int texture,
        View view,
        int width,
        int height,
        boolean reversed,
        double x,
        double y
    ) {
        if (texture == 0) {
            return;
        }
        // Created once, with the draw buffer set to NONE while briefly bound for drawing, since a
        // depth-only framebuffer with a colour draw buffer can be incomplete.
        if (depthFramebuffer == 0) {
            depthFramebuffer = GL30.glGenFramebuffers();
            int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, depthFramebuffer);
            GL11.glDrawBuffer(GL11.GL_NONE);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
        }
        int previous = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, depthFramebuffer);
        try {
            GL30.glFramebufferTexture2D(
                GL30.GL_READ_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D,
                texture,
                0
            );
            GL11.glReadBuffer(GL11.GL_NONE);
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
                == GL30.GL_FRAMEBUFFER_COMPLETE) {
                captureBound(view, width, height, reversed, x, y);
            }
        } finally {
            GL30.glFramebufferTexture2D(
                GL30.GL_READ_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D,
                0,
                0
            );
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previous);
        }
    }

    /**
     * Reads from an existing framebuffer, such as 0 for the default one, and restores the previous
     * read binding.
     */
    public void captureFramebuffer(
        int framebuffer,
        View view,
        int width,
        int height,
        boolean reversed,
        double x,
        double y
    ) {
        int previous = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        try {
            captureBound(view, width, height, reversed, x, y);
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previous);
        }
    }

    /**
     * Assumes GL_READ_FRAMEBUFFER is bound. The pack buffer binding and pack pixel-store state are
     * restored before returning.
     */
    private void captureBound(
        View view,
        int width,
        int height,
        boolean reversed,
        double x,
        double y
    ) {
        // Harvests the earlier readback first, so its fence is cleared and a new capture can start
        // in this same call.
        poll();
        // A patch from a target of another size has pixel coordinates that no longer line up.
        if (ready != null && (ready.width() != width || ready.height() != height)) {
            ready = null;
        }
        long now = System.nanoTime();
        // Skips while a readback is in flight, when the pointer is not finite or lies outside the
        // camera's width and height, or when the ready patch still covers the pointer and is under
        // 100 ms old.
        if (fence != 0L
            || !Double.isFinite(x)
            || !Double.isFinite(y)
            || x < 0.0
            || y < 0.0
            || x >= view.camera().width()
            || y >= view.camera().height()
            || ready != null
                && ready.view().equals(view)
                && ready.width() == width
                && ready.height() == height
                && ready.index(x, y) >= 0
                && now - lastCapture < POINTER_REFRESH_NANOS) {
            return;
        }
        // Centres the patch on the pointer pixel and clips it to the target. E.g. width 1920 and
        // pointer pixel 1919 give left 1916 and columns min(7, 4) = 4; pointer pixel 1 gives left
        // 0 with 7 columns.
        int left = Math.max(0, pixelX(view.camera(), width, x) - DIAMETER / 2);
        int bottom = Math.max(0, pixelY(view.camera(), height, y) - DIAMETER / 2);
        int columns = Math.min(DIAMETER, width - left);
        int rows = Math.min(DIAMETER, height - bottom);
        if (columns <= 0 || rows <= 0) {
            return;
        }

        // Saves the caller's pack state so the values set below don't leak into its rendering.
        int buffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int row = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
        int skipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
        int skipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
        int alignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        int swapBytes = GL11.glGetInteger(GL11.GL_PACK_SWAP_BYTES);
        try {
            if (pixelBuffer == 0) {
                pixelBuffer = GL15.glGenBuffers();
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pixelBuffer);
                GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, (long) BYTES, GL15.GL_STREAM_READ);
            } else {
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pixelBuffer);
            }
            // Tight packing, so the buffer holds columns × rows floats in row order, ready for
            // poll to copy directly.
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
            GL11.glPixelStorei(GL11.GL_PACK_SWAP_BYTES, GL11.GL_FALSE);
            // With a pack buffer bound, the last argument is an offset into it, so the read is
            // queued on the GPU instead of waiting for the data.
            GL11.glReadPixels(left, bottom, columns, rows, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
            fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            // Without a fence, pending is not set and lastCapture is not advanced, so the next
            // call tries again.
            if (fence != 0L) {
                pending = new Patch(view, width, height, left, bottom, columns, rows, reversed);
                lastCapture = now;
            }
        } finally {
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, row);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, skipRows);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, skipPixels);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, alignment);
            GL11.glPixelStorei(GL11.GL_PACK_SWAP_BYTES, swapBytes);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffer);
        }
    }

    private void poll() {
        if (fence == 0L) {
            return;
        }
        // A zero timeout only asks whether the fence has signalled; the call does not block.
        int status = GL32.glClientWaitSync(fence, 0, 0L);
        if (status == GL32.GL_TIMEOUT_EXPIRED) {
            return;
        }
        // Any status other than a timeout ends the wait and deletes the fence; a failed wait or a
        // cleared pending then discards the data.
        GL32.glDeleteSync(fence);
        fence = 0L;
        Patch completed = pending;
        pending = null;
        if (completed == null || status == GL32.GL_WAIT_FAILED) {
            return;
        }
        int previous = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        try {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pixelBuffer);
            int count = completed.columns() * completed.rows();
            ByteBuffer data = GL30.glMapBufferRange(
                GL21.GL_PIXEL_PACK_BUFFER,
                0L,
                count * (long) Float.BYTES,
                GL30.GL_MAP_READ_BIT
            );
            if (data == null) {
                return;
            }
            data.order(ByteOrder.nativeOrder()).asFloatBuffer().get(values, 0, count);
            // An unmap failure means the mapped data may be corrupt, so the copied values are not
            // offered to pick.
            ready = GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER) ? completed : null;
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, previous);
        }
    }

    /**
     * Leaves any in-flight fence; poll still deletes it later but drops its data because pending
     * is cleared.
     */
    public void invalidate() {
        ready = null;
        pending = null;
    }

    @Override
    public void close() {
        invalidate();
        if (fence != 0L) {
            GL32.glDeleteSync(fence);
        }
        if (pixelBuffer != 0) {
            GL15.glDeleteBuffers(pixelBuffer);
        }
        if (depthFramebuffer != 0) {
            GL30.glDeleteFramebuffers(depthFramebuffer);
        }
        fence = 0L;
        depthFramebuffer = 0;
        pixelBuffer = 0;
    }

    private static int pixelX(MapCamera camera, int width, double x) {
        return (int) Math.floor(x * width / camera.width());
    }

    /**
     * Flips y because GL rows count from the bottom: on a 1080-pixel target, pointer y 0 maps to
     * row 1079.
     */
    private static int pixelY(MapCamera camera, int height, double y) {
        return height - 1 - (int) Math.floor(y * height / camera.height());
    }
}

/*
 * Prepares the three CPU byte buffers that a projected tile image needs for upload, as 8-bit data.
 * An RGBA8 image is used in place and stays owned by this object until close. A half-float image
 * is converted into newly allocated native buffers, and the source image is closed at once. from
 * consumes the image in every case: on failure it frees what it allocated, closes the image and
 * rethrows.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

public final class NativeProjectedUpload implements AutoCloseable {

    private static final int BYTES = 266256;

    final ByteBuffer low;
    final ByteBuffer high;
    final ByteBuffer depth;
    private final ProjectedTileStore.Image imageOwner;
    private boolean closed;

    private NativeProjectedUpload(
            ByteBuffer low,
            ByteBuffer high,
            ByteBuffer depth,
            ProjectedTileStore.Image imageOwner
    ) {
        this.low = low;
        this.high = high;
        this.depth = depth;
        this.imageOwner = imageOwner;
    }

    public static NativeProjectedUpload from(ProjectedTileStore.Image image) {
        ByteBuffer low = null;
        ByteBuffer high = null;
        ByteBuffer depth = null;
        try {
            // An image stored with the other depth direction is rejected, and the catch below
            // closes it.
            if (image.reverseDepth() != NativeProjectedDevice.reverseDepth()) {
                throw new IllegalArgumentException(
                        "Projected image depth direction does not match the device"
                );
            }
            if (image.colorFormat()
                    == ProjectedTileStore.Image.ColorFormat.RGBA8) {
                return new NativeProjectedUpload(
                        image.mutableLow(),
                        image.mutableHigh(),
                        image.mutableDepth(),
                        image
                );
            }

            // Half-float colour is converted to 8-bit unorm; the source image is released afterwards.
            low = MemoryUtil.memAlloc(BYTES);
            high = MemoryUtil.memAlloc(BYTES);
            depth = MemoryUtil.memAlloc(BYTES);
            ByteBuffer lowSource = image.low();
            ByteBuffer highSource = image.high();
            // Each pass reads one half-float from each colour layer and writes one byte to each
            // output, so the loop length follows the low layer.
            while (lowSource.hasRemaining()) {
                low.put(unorm(Float.float16ToFloat(lowSource.getShort())));
                high.put(unorm(Float.float16ToFloat(highSource.getShort())));
            }
            low.flip();
            high.flip();
            // Depth bytes are copied unchanged; a source larger than BYTES throws, which the catch
            // handles.
            depth.put(image.depth()).flip();
            image.close();
            return new NativeProjectedUpload(low, high, depth, null);
        } catch (RuntimeException | Error failure) {
            if (low != null) {
                MemoryUtil.memFree(low);
            }
            if (high != null) {
                MemoryUtil.memFree(high);
            }
            if (depth != null) {
                MemoryUtil.memFree(depth);
            }
            image.close();
            throw failure;
        }
    }

    /**
     * Clamps to the range 0 to 1, then scales and rounds: 0.5 gives 127.5, which rounds to 128;
     * 1.7 clamps to 1 and gives 255; negative values give 0.
     */
    private static byte unorm(float value) {
        return (byte) Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }

    /**
     * Releases whichever storage this object owns, only once; imageOwner is null only for
     * converted buffers.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (imageOwner != null) {
            imageOwner.close();
        } else {
            MemoryUtil.memFree(low);
            MemoryUtil.memFree(high);
            MemoryUtil.memFree(depth);
        }
    }
}

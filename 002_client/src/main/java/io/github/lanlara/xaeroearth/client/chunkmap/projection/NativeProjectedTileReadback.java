/*
 * Copies a baked tile's three GPU textures back into CPU memory and delivers them as a
 * ProjectedTileStore.Image. A Staging object allocates the destination image up front. submit runs
 * on the client thread and starts one texture-to-buffer copy per texture. When all three copies
 * finish, it hands the staged image to the given executor, which passes ownership to the returned
 * future. On any failure the staging image is closed to release its memory, and the future
 * completes exceptionally.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;

public final class NativeProjectedTileReadback {

    private static final int PIXELS = 66564;
    /**
     * 258 by 258 texels at four bytes each gives 266256, the size of the region each copy reads.
     */
    private static final int BYTES = 266256;

    /**
     * Owns the destination image until finish hands it off; the closed flag makes close and finish
     * exclude each other and take effect only once.
     */
    public static final class Staging implements AutoCloseable {

        private final ProjectedTileStore.Image image;
        private boolean closed;

        private Staging(ProjectedTileStore.Image image) {
            this.image = image;
        }

        /**
         * The image records the camera position and the device's current depth direction, and uses
         * RGBA8 colour so the raw texture bytes can be stored without conversion.
         */
        public static Staging allocate(double cameraX, double cameraY, double cameraZ) {
            return new Staging(ProjectedTileStore.Image.allocate(
                    cameraX,
                    cameraY,
                    cameraZ,
                    NativeProjectedDevice.reverseDepth(),
                    ProjectedTileStore.Image.ColorFormat.RGBA8
            ));
        }

        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            closed = true;
            image.close();
        }

        /**
         * Transfers ownership, so a later close does nothing and cannot free the image under its
         * new owner. Throws if close already ran, for example when the caller gave up on the
         * staging.
         */
        private synchronized ProjectedTileStore.Image finish() {
            if (closed) {
                throw new IllegalStateException("Projected readback is closed");
            }
            closed = true;
            return image;
        }
    }

    public CompletableFuture<ProjectedTileStore.Image> submit(
            NativeProjectedTileBaker.Tile tile,
            Staging staging,
            Executor storage
    ) {
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("Projected readback submission requires the client thread");
        }
        // Result ignores cancel, so the image is either delivered through it or closed by this
        // code.
        Result result = new Result();
        ArrayList<CompletableFuture<Void>> copies = new ArrayList<>(3);
        try {
            copies.add(read(
                    tile.low().getColorTexture(),
                    staging.image.mutableLow()
            ));
            copies.add(read(
                    tile.high().getColorTexture(),
                    staging.image.mutableHigh()
            ));
            copies.add(read(
                    tile.encodedDepth().getColorTexture(),
                    staging.image.mutableDepth()
            ));
        } catch (Error fatal) {
            // read reports ordinary exceptions through its future, so only an Error reaches here;
            // staging is closed only after the copies already started have settled, so no copy
            // writes into freed memory.
            CompletableFuture.allOf(copies.toArray(CompletableFuture[]::new))
                    .whenComplete((ignored, failure) -> staging.close());
            throw fatal;
        }
        CompletableFuture.allOf(copies.toArray(CompletableFuture[]::new))
                .whenComplete((ignored, failure) -> {
                    // Any failed copy releases the staging image and fails the result.
                    if (failure != null) {
                        staging.close();
                        result.completeExceptionally(failure);
                        return;
                    }
                    try {
                        storage.execute(() -> {
                            try {
                                ProjectedTileStore.Image image = staging.finish();
                                // complete returns false if the caller already completed the
                                // future; the image then has no other owner and is closed here.
                                if (!result.complete(image)) {
                                    image.close();
                                }
                            } catch (RuntimeException | Error taskError) {
                                staging.close();
                                result.completeExceptionally(taskError);
                                if (taskError instanceof Error taskFatal) {
                                    throw taskFatal;
                                }
                            }
                        });
                    } catch (RuntimeException | Error executeError) {
                        // If execute rejects or throws, staging is still released, and an Error is
                        // rethrown after the result has been failed.
                        staging.close();
                        result.completeExceptionally(executeError);
                        if (executeError instanceof Error executeFatal) {
                            throw executeFatal;
                        }
                    }
                });
        return result;
    }

    /**
     * Starts an asynchronous copy of the texture into a fresh transfer buffer, whose callback
     * copies the mapped bytes into destination and completes the future. The callback closes the
     * buffer on both success and failure, and the catch below closes it if creation or submission
     * throws.
     */
    private static CompletableFuture<Void> read(
            GpuTexture texture,
            ByteBuffer destination
    ) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        GpuBuffer buffer = null;
        try {
            buffer = RenderSystem.getDevice().createBuffer(
                    () -> "Earth projected image transfer",
                    9,
                    BYTES
            );
            GpuBuffer submitted = buffer;
            // Copies mip level 0 from the origin over a 258 by 258 region, which is exactly BYTES
            // of RGBA8 data.
            RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(
                    texture,
                    submitted,
                    0L,
                    () -> {
                        try (GpuBuffer closing = submitted) {
                            NativeProjectedDevice.copyMapped(
                                    submitted,
                                    destination,
                                    BYTES
                            );
                            result.complete(null);
                        } catch (RuntimeException | Error copyFailure) {
                            result.completeExceptionally(copyFailure);
                            if (copyFailure instanceof Error copyFatal) {
                                throw copyFatal;
                            }
                        }
                    },
                    0,
                    0,
                    0,
                    258,
                    258
            );
        } catch (RuntimeException | Error failure) {
            if (buffer != null) {
                buffer.close();
            }
            result.completeExceptionally(failure);
            if (failure instanceof Error fatal) {
                throw fatal;
            }
        }
        return result;
    }

    // Ignores cancellation so the staged image is always either delivered or released.
    private static final class Result
            extends CompletableFuture<ProjectedTileStore.Image> {

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }
    }
}

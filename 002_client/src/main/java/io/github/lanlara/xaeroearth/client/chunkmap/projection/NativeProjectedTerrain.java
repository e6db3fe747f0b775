/*
 * Public entry point for projected terrain. It delegates caching, scheduling and drawing to a
 * generic `ProjectedTerrain`, plugged into a native backend. The backend connects three parts: the
 * tile baker renders and restores tiles, the composite draws them into the target, and the
 * readback copies baked tiles back for storage. At most four readbacks run at once, tracked by a
 * counter that completions on other threads decrement. `draw` wraps each frame in a native uniform
 * frame scope, and `close` releases the backend's composite and baker.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import com.mojang.blaze3d.pipeline.RenderTarget;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeUniformFrameScope;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public final class NativeProjectedTerrain implements AutoCloseable {
    private final ProjectedTerrain<NativeProjectedTileBaker.Tile, NativeProjectedTileReadback.Staging, NativeProjectedUpload> terrain =
            new ProjectedTerrain<>(new Backend());

    public ProjectionPreflight preflight(
            RenderTarget target,
            MapCamera camera,
            List<ProjectedTileIndex.Mesh> meshes,
            ChunkTileSource source,
            MapScope scope
    ) {
        return terrain.preflight(target, camera, meshes, source, scope);
    }

    public ProjectedDrawCoverage draw(
            RenderTarget target,
            MapCamera camera,
            List<KuiNativeTerrainRenderer.Draw> draws,
            List<ProjectedTileIndex.Mesh> meshes,
            ChunkTileSource source,
            MapScope scope,
            float brightness
    ) {
        // The uniform scope is closed by try-with-resources even when drawing throws, so frame
        // uniforms never outlive the call.
        try (NativeUniformFrameScope _ = NativeUniformFrameScope.open()) {
            // The second argument, a depth object, is null here, and `Backend.composite` never
            // reads its `depth` parameter.
            return this.terrain.draw(target, null, camera, draws, meshes, source, scope, brightness);
        }
    }

    public void reset() {
        this.terrain.reset();
    }

    public void poll() {
        this.terrain.poll();
    }

    public ProjectedTerrain.Diagnostics diagnostics() {
        return this.terrain.diagnostics();
    }

    @Override
    public void close() {
        this.terrain.close();
    }

    private static final class Backend implements ProjectedTerrainBackend<
            NativeProjectedTileBaker.Tile,
            NativeProjectedTileReadback.Staging,
            NativeProjectedUpload
            > {
        /**
         * Upper bound on readback transfers in flight at once.
         */
        private static final int MAX_PENDING = 4;
        private final NativeProjectedTileBaker baker = new NativeProjectedTileBaker();
        private final NativeProjectedTileComposite composite = new NativeProjectedTileComposite();
        private final NativeProjectedTileReadback readback = new NativeProjectedTileReadback();
        /**
         * Atomic because the completion callbacks that decrement it may run on whichever thread
         * finishes the future.
         */
        private final AtomicInteger pending = new AtomicInteger();

        @Override
        public String cacheVariant() {
            return NativeProjectedDevice.cacheVariant();
        }

        @Override
        public void beginCompositeFrame() {
            this.composite.beginFrame();
        }

        @Override
        public NativeProjectedTileBaker.Tile bake(
                ProjectedGrid grid,
                ProjectedGrid.Cell cell,
                List<KuiNativeTerrainRenderer.Draw> draws,
                ProjectedTerrainBackend.Draw<NativeProjectedTileBaker.Tile> previous
        ) {
            // A previous draw is converted to the composite's view so the baker can seed both
            // light targets from it before rendering.
            return this.baker.bake(
                    grid,
                    cell,
                    draws,
                    this.composite,
                    previous == null ? null : view(previous)
            );
        }

        @Override
        public NativeProjectedUpload prepareUpload(ProjectedTileStore.Image image) {
            return NativeProjectedUpload.from(image);
        }

        @Override
        public NativeProjectedTileBaker.Tile upload(NativeProjectedUpload upload) {
            return this.baker.upload(upload);
        }

        @Override
        public NativeProjectedTileReadback.Staging allocate(double x, double y, double z) {
            return NativeProjectedTileReadback.Staging.allocate(x, y, z);
        }

        @Override
        public Optional<CompletableFuture<ProjectedTileStore.Image>> readback(
                NativeProjectedTileBaker.Tile image,
                NativeProjectedTileReadback.Staging allocation,
                Executor storage
        ) {
            // With four transfers outstanding this returns empty instead of queuing; the caller
            // can try the tile again later.
            if (this.pending.get() >= MAX_PENDING) return Optional.empty();
            this.pending.incrementAndGet();
            try {
                CompletableFuture<ProjectedTileStore.Image> transfer = this.readback.submit(image, allocation, storage);
                // The count is released on success and on failure alike, since `whenComplete` runs
                // in both cases.
                transfer.whenComplete((_, _) -> this.pending.decrementAndGet());
                return Optional.of(transfer);
            } catch (RuntimeException | Error failure) {
                this.pending.decrementAndGet();
                throw failure;
            }
        }

        @Override
        public void composite(
                RenderTarget target,
                Object depth,
                ProjectedGrid grid,
                float brightness,
                List<ProjectedTerrainBackend.Draw<NativeProjectedTileBaker.Tile>> draws
        ) {
            // The depth object is ignored; tiles are drawn with the composite's own pipeline into
            // the target.
            this.composite.draw(
                    target,
                    grid,
                    brightness,
                    draws.stream().map(this::view).toList()
            );
        }

        private NativeProjectedTileComposite.Draw view(
                ProjectedTerrainBackend.Draw<NativeProjectedTileBaker.Tile> draw
        ) {
            return new NativeProjectedTileComposite.Draw(
                    draw.cell(),
                    draw.image(),
                    draw.cameraX(),
                    draw.cameraY(),
                    draw.cameraZ()
            );
        }

        /**
         * Closing an image returns its textures to the baker's pool, which may keep them for reuse
         * instead of destroying them.
         */
        @Override
        public void closeImage(NativeProjectedTileBaker.Tile image) {
            this.baker.recycle(image);
        }

        @Override
        public void closeAllocation(NativeProjectedTileReadback.Staging allocation) {
            allocation.close();
        }

        @Override
        public void closeUpload(NativeProjectedUpload upload) {
            upload.close();
        }

        @Override
        public void poll() {
        }

        @Override
        public void close() {
            // The composite is closed first, then the baker, which drains its tile pool and
            // renderer on the client thread.
            this.composite.close();
            this.baker.close();
        }

    }
}

/*
 * Puts the projected-terrain controller in front of the rest of the client and supplies its OpenGL
 * side. Each public method forwards to one ProjectedTerrain instance built around the private
 * Backend. Backend splits the GL work across a tile baker, a readback helper and a compositor, all
 * created with it and closed together in its close. Tiles are the baker's GL images, while
 * CPU-side allocations and uploads both use ProjectedTileStore.Image.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import com.mojang.blaze3d.pipeline.RenderTarget;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** GL backend for the {@link ProjectedTerrain} controller. */
public final class GlProjectedTerrain implements AutoCloseable {
    /**
     * Tile is the baked GL image; both other slots use ProjectedTileStore.Image, as allocate,
     * prepareUpload and upload below show.
     */
    private final ProjectedTerrain<
            GlProjectedTileBaker.Tile,
            ProjectedTileStore.Image,
            ProjectedTileStore.Image
        > terrain = new ProjectedTerrain<>(new Backend());

    public ProjectionPreflight preflight(
            RenderTarget target,
            MapCamera camera,
            java.util.List<ProjectedTileIndex.Mesh> meshes,
            ChunkTileSource source,
            MapScope scope
    ) {
        return terrain.preflight(target, camera, meshes, source, scope);
    }

    public ProjectedDrawCoverage draw(
            RenderTarget target,
            KuiMapDepthTarget depth,
            MapCamera camera,
            java.util.List<KuiNativeTerrainRenderer.Draw> draws,
            java.util.List<ProjectedTileIndex.Mesh> meshes,
            ChunkTileSource source,
            MapScope scope,
            float brightness
    ) {
        return terrain.draw(target, depth, camera, draws, meshes, source, scope, brightness);
    }

    public void reset() {
        terrain.reset();
    }

    public void poll() {
        terrain.poll();
    }

    public ProjectedTerrain.Diagnostics diagnostics() {
        return terrain.diagnostics();
    }

    @Override
    public void close() {
        terrain.close();
    }

    /** Adapts the GL tile baker, readback and composition to the projected terrain controller. */
    private static final class Backend
            implements ProjectedTerrainBackend<
                GlProjectedTileBaker.Tile,
                ProjectedTileStore.Image,
                ProjectedTileStore.Image
            > {
        private final GlProjectedTileBaker baker = new GlProjectedTileBaker();
        private final GlProjectedTileComposite composite = new GlProjectedTileComposite();
        private final GlProjectedTileReadback readback = new GlProjectedTileReadback();

        @Override
        public String cacheVariant() {
            // Fixed tag this backend reports to the controller as its cache variant.
            return "|gl-scissor-v1";
        }

        @Override
        public GlProjectedTileBaker.Tile bake(
                ProjectedGrid grid,
                ProjectedGrid.Cell cell,
                java.util.List<KuiNativeTerrainRenderer.Draw> draws,
                ProjectedTerrainBackend.Draw<GlProjectedTileBaker.Tile> previous
        ) {
            // Converts any previous draw into the compositor's draw form, with the grid's view,
            // before passing it to the baker; a null previous stays null.
            return baker.bake(grid, cell, draws, composite, previous == null
                ? null
                : view(grid, previous));
        }

        @Override
        public ProjectedTileStore.Image prepareUpload(ProjectedTileStore.Image image) {
            // The GL path needs no conversion before upload, so the same image object is handed
            // back.
            return image;
        }

        @Override
        public GlProjectedTileBaker.Tile upload(ProjectedTileStore.Image image) {
            return baker.upload(image);
        }

        @Override
        public ProjectedTileStore.Image allocate(double x, double y, double z) {
            return ProjectedTileStore.Image.allocate(x, y, z, false);
        }

        @Override
        public Optional<CompletableFuture<ProjectedTileStore.Image>> readback(
                GlProjectedTileBaker.Tile image,
                ProjectedTileStore.Image allocation,
                Executor storage
        ) {
            // Goes to the GL readback helper, which returns its own future, or an empty Optional
            // when it gives none.
            return readback.submit(image, allocation);
        }

        @Override
        public void composite(
                RenderTarget target,
                Object depth,
                ProjectedGrid grid,
                float brightness,
                java.util.List<ProjectedTerrainBackend.Draw<GlProjectedTileBaker.Tile>> draws
        ) {
            // depth is cast to KuiMapDepthTarget, so the controller must pass that type here or a
            // ClassCastException results.
            composite.draw(
                target,
                (KuiMapDepthTarget) depth,
                grid,
                brightness,
                draws.stream().map(draw -> view(grid, draw)).toList()
            );
        }

        private GlProjectedTileComposite.Draw view(
                ProjectedGrid grid,
                ProjectedTerrainBackend.Draw<GlProjectedTileBaker.Tile> draw
        ) {
            // Pairs the draw's cell, image and camera position with the grid's current view, the
            // form both the baker and the compositor take.
            return new GlProjectedTileComposite.Draw(
                draw.cell(),
                grid.view(),
                draw.image(),
                draw.cameraX(),
                draw.cameraY(),
                draw.cameraZ()
            );
        }

        @Override
        public void closeImage(GlProjectedTileBaker.Tile image) {
            // Hands tiles back to the baker through recycle instead of closing them here.
            baker.recycle(image);
        }

        @Override
        public void closeAllocation(ProjectedTileStore.Image allocation) {
            allocation.close();
        }

        @Override
        public void closeUpload(ProjectedTileStore.Image upload) {
            upload.close();
        }

        @Override
        public void poll() {
            // Among the three helpers, only the readback helper is polled.
            readback.poll();
        }

        @Override
        public void close() {
            readback.close();
            composite.close();
            baker.close();
        }
    }
}

package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import com.mojang.blaze3d.pipeline.RenderTarget;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface ProjectedTerrainBackend<I, A, U> extends AutoCloseable {
    /**
     * An image placed at a grid cell together with a camera position.
     */
    record Draw<I>(ProjectedGrid.Cell cell, I image, double cameraX, double cameraY, double cameraZ) {
    }

    default String cacheVariant() {
        return "";
    }

    default void beginCompositeFrame() {
    }

    I bake(ProjectedGrid grid, ProjectedGrid.Cell cell, List<KuiNativeTerrainRenderer.Draw> draws, Draw<I> previous);

    U prepareUpload(ProjectedTileStore.Image image);

    I upload(U input);

    A allocate(double cameraX, double cameraY, double cameraZ);

    /**
     * An empty result means no readback was started for this image.
     */
    Optional<CompletableFuture<ProjectedTileStore.Image>> readback(I image, A allocation, Executor executor);

    void composite(RenderTarget target, Object depth, ProjectedGrid grid, float brightness, List<Draw<I>> draws);

    void closeImage(I image);

    void closeAllocation(A allocation);

    void closeUpload(U input);

    void poll();

    @Override
    void close();
}

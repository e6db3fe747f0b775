/*
 * Renders terrain draws into per-cell projected tiles on the client thread and reuses tile
 * textures through a bounded pool. Each tile holds three targets: a low and a high
 * colour-plus-depth target, rendered with sky values 0 and 1, and a colour-only encoded-depth
 * target. `bake` renders both light targets and then runs three encoding passes that read the high
 * target's depth. `upload` instead fills all three targets from stored pixels. Tiles are returned
 * with `recycle` and destroyed on `close` or when they do not fit in the pool.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.TextureTarget;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public final class NativeProjectedTileBaker implements AutoCloseable {
    /**
     * Recycled tiles beyond this count are destroyed instead of pooled.
     */
    private static final int MAX_POOLED = 32;
    /**
     * Both pipelines are built once, when the class is first initialised.
     */
    private static final RenderPipeline COVERAGE = NativeProjectedDevice.coveragePipeline();
    private static final RenderPipeline DEPTH = NativeProjectedDevice.depthPipeline();

    private final KuiNativeTerrainRenderer renderer = new KuiNativeTerrainRenderer();
    private final ArrayDeque<Tile> pool = new ArrayDeque<>(MAX_POOLED);

    public static final class Tile implements AutoCloseable {
        private final TextureTarget low;
        private final TextureTarget high;
        private final TextureTarget depth;
        /**
         * Makes `close` idempotent and lets the pool detect tiles that were closed after being
         * recycled.
         */
        private boolean closed;

        private Tile(TextureTarget low, TextureTarget high, TextureTarget depth) {
            this.low = low;
            this.high = high;
            this.depth = depth;
        }

        public TextureTarget low() {
            return this.low;
        }

        public TextureTarget high() {
            return this.high;
        }

        public TextureTarget encodedDepth() {
            return this.depth;
        }

        @Override
        public void close() {
            if (this.closed) return;
            this.closed = true;
            this.low.destroyBuffers();
            this.high.destroyBuffers();
            this.depth.destroyBuffers();
        }
    }

    /**
     * Takes the most recently recycled tile. If it was closed meanwhile, it is dropped and a fresh
     * tile is created instead.
     */
    private Tile acquire() {
        Tile pooled = this.pool.pollLast();
        if (pooled != null && !pooled.closed) return pooled;
        TextureTarget low = null;
        TextureTarget high = null;
        TextureTarget depth = null;
        // If creating any target fails, the ones already created are destroyed before the failure
        // is rethrown.
        try {
            low = NativeProjectedDevice.target("Earth projected light minimum", true);
            high = NativeProjectedDevice.target("Earth projected light maximum", true);
            depth = NativeProjectedDevice.target("Earth projected encoded depth", false);
            return new Tile(low, high, depth);
        } catch (RuntimeException | Error failure) {
            if (low != null) low.destroyBuffers();
            if (high != null) high.destroyBuffers();
            if (depth != null) depth.destroyBuffers();
            throw failure;
        }
    }

    /**
     * Null and closed tiles are ignored. Once 32 tiles are pooled, each further tile is closed
     * instead of kept.
     */
    public void recycle(Tile tile) {
        requireClientThread();
        if (tile == null || tile.closed) return;
        if (this.pool.size() < MAX_POOLED) this.pool.addLast(tile);
        else tile.close();
    }

    public Tile bake(
            ProjectedGrid grid,
            ProjectedGrid.Cell cell,
            List<KuiNativeTerrainRenderer.Draw> draws,
            NativeProjectedTileComposite composite,
            NativeProjectedTileComposite.Draw previous
    ) {
        requireClientThread();
        Tile tile = acquire();
        try {
            Matrix4f projection = projection(grid, cell);
            // Each tile is rendered twice with the same projection, once with sky 0 into `low` and
            // once with sky 1 into `high`.
            render(tile.low, projection, draws, 0.0F, composite, grid, previous);
            render(tile.high, projection, draws, 1.0F, composite, grid, previous);
            // Encoding must follow both renders. The two coverage passes overwrite their masked
            // channels of `low` and `high` using the high target's depth, and the depth pass
            // writes `depth` from the same source.
            encode(COVERAGE, tile.low, tile.high);
            encode(COVERAGE, tile.high, tile.high);
            encode(DEPTH, tile.depth, tile.high);
            return tile;
        } catch (RuntimeException | Error failure) {
            tile.close();
            throw failure;
        }
    }

    public Tile upload(NativeProjectedUpload upload) {
        requireClientThread();
        Tile tile = acquire();
        try {
            // The upload's three pixel buffers go straight into the matching targets, so each must
            // hold a full 258×258 RGBA8 image.
            NativeProjectedDevice.upload(tile.low, upload.low);
            NativeProjectedDevice.upload(tile.high, upload.high);
            NativeProjectedDevice.upload(tile.depth, upload.depth);
            return tile;
        } catch (RuntimeException | Error failure) {
            tile.close();
            throw failure;
        }
    }

    private static Matrix4f projection(ProjectedGrid grid, ProjectedGrid.Cell cell) {
        return NativeProjectedDevice.projection(grid.tileProjection(cell));
    }

    private void render(
            TextureTarget target,
            Matrix4f projection,
            List<KuiNativeTerrainRenderer.Draw> draws,
            float sky,
            NativeProjectedTileComposite composite,
            ProjectedGrid grid,
            NativeProjectedTileComposite.Draw previous
    ) {
        // Clearing first gives every draw the far depth of 0. The previous tile, if any, is then
        // composited as a starting image before the terrain is drawn.
        NativeProjectedDevice.clear(target);
        if (previous != null) composite.seed(target, grid, sky, previous);
        // Each draw is copied with its sky value replaced, so one draw list can produce both light
        // targets.
        ArrayList<KuiNativeTerrainRenderer.Draw> endpoints = new ArrayList<>(draws.size());
        for (KuiNativeTerrainRenderer.Draw draw : draws) {
            endpoints.add(new KuiNativeTerrainRenderer.Draw(
                    draw.mesh(),
                    draw.modelView(),
                    draw.chunkMask(),
                    sky
            ));
        }
        this.renderer.drawOpaque(target, projection, false, endpoints);
    }

    private static void encode(RenderPipeline pipeline, TextureTarget output, TextureTarget input) {
        NativeProjectedDevice.encode(pipeline, output, input);
    }

    /**
     * Every public entry point checks this, because pool access and GPU calls here are not
     * synchronised.
     */
    private static void requireClientThread() {
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("Projected tile baking requires the client thread");
        }
    }

    @Override
    public void close() {
        requireClientThread();
        while (!this.pool.isEmpty()) this.pool.removeLast().close();
        this.renderer.close();
    }
}

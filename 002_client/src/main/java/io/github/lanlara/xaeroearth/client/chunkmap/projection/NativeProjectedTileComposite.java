/*
 * Draws baked projected tiles onto a render target with the composite pipeline. For each requested
 * draw it first finds the grid clip, screen position and depth offset and writes them as a
 * per-draw uniform block. It then opens one render pass and, for each prepared draw, sets the
 * scissor, binds that block and the tile's three textures, and issues the draw. beginFrame must
 * run each frame so the dynamic uniform storage can reuse earlier slices, and close releases that
 * storage. seed draws a single tile over the whole target without clipping.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicUniformStorage;

public final class NativeProjectedTileComposite implements AutoCloseable {

    private static final RenderPipeline PIPELINE = NativeProjectedDevice.compositePipeline();

    /**
     * Each Parameters block writes twelve four-byte floats, which exactly fills the 48-byte block
     * size given here.
     */
    private final DynamicUniformStorage<Parameters> parameters = new DynamicUniformStorage<>(
            "Earth projected tile parameters",
            48,
            256
    );

    /**
     * The camera coordinates are passed to grid.depthOffsetFrom to give the depth shift for this
     * draw.
     */
    public record Draw(ProjectedGrid.Cell cell, NativeProjectedTileBaker.Tile image, double cameraX, double cameraY, double cameraZ) {
    }

    private record Prepared(
            NativeProjectedTileBaker.Tile image,
            ProjectedDrawCoverage.Clip clip,
            GpuBufferSlice uniform
    ) {
    }

    /**
     * Call once per frame, before any draw, so storage that writeUniform used in earlier frames
     * can be reused.
     */
    public void beginFrame() {
        parameters.endFrame();
    }

    public void draw(RenderTarget target, ProjectedGrid grid, float sky, List<Draw> draws) {
        draw(target, grid, sky, draws, false);
    }

    /**
     * Draws one tile at the origin over the full image: there is no clip and no scissor, the tile
     * size is 258 and the gutter is 0.
     */
    void seed(RenderTarget target, ProjectedGrid grid, float sky, Draw draw) {
        draw(target, grid, sky, List.of(draw), true);
    }

    private void draw(
            RenderTarget target,
            ProjectedGrid grid,
            float sky,
            List<Draw> draws,
            boolean entireImage
    ) {
        // Uniform writes and the render pass are issued only from the client thread, so other
        // callers fail at once.
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("Projected tile drawing requires the client thread");
        }
        if (draws.isEmpty()) {
            return;
        }
        // All uniforms are written in this first loop, so the render pass below only binds
        // resources and draws.
        ArrayList<Prepared> prepared = new ArrayList<>(draws.size());
        for (Draw draw : draws) {
            ProjectedDrawCoverage.Clip clip = entireImage
                    ? null
                    : grid.clip(draw.cell());
            // A null clip means the grid reports no visible area for this cell, so nothing is
            // written or drawn for it.
            if (!entireImage && clip == null) {
                continue;
            }
            float x = entireImage
                    ? 0.0F
                    : (float) grid.cellScreenX(draw.cell().x());
            float y = entireImage
                    ? 0.0F
                    : (float) grid.cellScreenY(draw.cell().y());
            // Normal draws send a tile size of 256 with a gutter of 1, and seeding sends 258 with
            // a gutter of 0; 256 plus one gutter pixel on each side equals 258.
            GpuBufferSlice values = this.parameters.writeUniform(new Parameters(
                    x,
                    y,
                    target.width,
                    target.height,
                    sky,
                    (float) grid.depthOffsetFrom(
                            draw.cameraX(),
                            draw.cameraY(),
                            draw.cameraZ(),
                            NativeProjectedDevice.reverseDepth()
                    ),
                    entireImage ? 258.0F : 256.0F,
                    entireImage ? 0.0F : 1.0F
            ));
            prepared.add(new Prepared(draw.image(), clip, values));
        }
        // If every cell was clipped away, no pass is opened at all.
        if (prepared.isEmpty()) {
            return;
        }

        GpuSampler linear = RenderSystem.getSamplerCache()
                .getClampToEdge(FilterMode.LINEAR);
        GpuSampler nearest = RenderSystem.getSamplerCache()
                .getClampToEdge(FilterMode.NEAREST);
        try (RenderPass pass = NativeProjectedDevice.openComposite(target)) {
            pass.setPipeline(PIPELINE);
            for (Prepared draw : prepared) {
                ProjectedDrawCoverage.Clip clip = draw.clip();
                // Seeding has no clip, so the scissor stays off and the draw covers the whole
                // target.
                if (clip != null) {
                    pass.enableScissor(
                            clip.x(),
                            clip.y(),
                            clip.width(),
                            clip.height()
                    );
                }
                pass.setUniform("ProjectedTileParams", draw.uniform());
                pass.bindTexture(
                        "LowColor",
                        draw.image().low().getColorTextureView(),
                        linear
                );
                pass.bindTexture(
                        "HighColor",
                        draw.image().high().getColorTextureView(),
                        linear
                );
                // Encoded depth is sampled with nearest filtering so neighbouring encoded values
                // are not blended, while the colour layers are sampled linearly.
                pass.bindTexture(
                        "EncodedDepth",
                        draw.image().encodedDepth().getColorTextureView(),
                        nearest
                );
                NativeProjectedDevice.draw(pass);
            }
        }
    }

    private record Parameters(
            float x,
            float y,
            float width,
            float height,
            float sky,
            float depthShift,
            float tilePixels,
            float gutter
    ) implements DynamicUniformStorage.DynamicUniform {

        @Override
        public void write(ByteBuffer output) {
            output.putFloat(x).putFloat(y).putFloat(width).putFloat(height);
            output.putFloat(sky)
                    .putFloat(depthShift)
                    .putFloat(tilePixels)
                    .putFloat(gutter);
            // Reverse-depth flag followed by padding to a full vec4.
            output.putFloat(NativeProjectedDevice.reverseDepth() ? 1.0F : 0.0F)
                    .putFloat(0.0F).putFloat(0.0F).putFloat(0.0F);
        }
    }

    @Override
    public void close() {
        this.parameters.close();
    }
}

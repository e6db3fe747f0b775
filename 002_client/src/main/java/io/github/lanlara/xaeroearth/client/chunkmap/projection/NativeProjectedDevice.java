/*
 * Gathers the device-specific pieces of projected tile rendering: fixed 258×258 RGBA8 render
 * targets, a reversed-depth projection, depth clears, texture uploads, and mapped-buffer copies.
 * It also builds three pipelines. Two of them are full-screen encoding passes that sample a source
 * depth texture, and one composites tiles with low, high and encoded-depth samplers. Encoding and
 * compositing both draw a single three-vertex triangle per pass. The depth convention is tied
 * together: `reverseDepth` reports true, `clear` writes depth 0, and `projection` maps near to the
 * high end of the range.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector4f;

final class NativeProjectedDevice {

    static boolean reverseDepth() {
        return true;
    }

    static String cacheVariant() {
        // This string is exposed as the cache variant, so it has to change whenever the stored
        // pixel layout or target size changes.
        return "|device-26.2-rgba8";
    }

    /**
     * Copies the first `bytes` bytes of the mapped buffer into the destination from index 0, using
     * duplicates so neither buffer's position or limit changes. The mapped view is closed by
     * try-with-resources even if the copy throws.
     */
    static void copyMapped(GpuBuffer buffer, ByteBuffer destination, int bytes) {
        try (GpuBufferSlice.MappedView mapped = buffer.map(true, false)) {
            destination.duplicate().clear().put(mapped.data().duplicate().limit(bytes));
        }
    }

    /**
     * Every tile texture is 258 by 258 pixels; `upload` assumes the same size.
     */
    static TextureTarget target(String label, boolean depth) {
        return new TextureTarget(
                label,
                258,
                258,
                depth,
                GpuFormat.RGBA8_UNORM
        );
    }

    /**
     * Prepends a depth remap to the given matrix: z' = m22·z + m32·w. On zero-to-one devices, NDC
     * z of -1 becomes 0.5+0.5 = 1 and z of 1 becomes 0, which reverses the range. Otherwise z is
     * simply negated within -1..1.
     */
    static Matrix4f projection(Matrix4f matrix) {
        boolean zeroToOne = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
        return new Matrix4f()
                .m22(zeroToOne ? -0.5F : -1.0F)
                .m32(zeroToOne ? 0.5F : 0.0F)
                .mul(matrix);
    }

    /**
     * The colour is cleared to all zeros. Depth is cleared to 0.0, which is the far value under
     * the reversed depth set up in `projection`.
     */
    static void clear(TextureTarget target) {
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
                target.getColorTexture(),
                new Vector4f(),
                target.getDepthTexture(),
                0.0D
        );
    }

    /**
     * Writes the full 258×258 area from a duplicate, so the caller's buffer position is left
     * unchanged. The pixel data must hold at least one whole RGBA8 tile.
     */
    static void upload(TextureTarget target, ByteBuffer pixels) {
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(
                target.getColorTexture(),
                pixels.duplicate(),
                0,
                0,
                0,
                0,
                258,
                258
        );
    }

    /**
     * Both encoding pipelines share one vertex shader and differ only in fragment shader and
     * colour write mask. The coverage pass uses mask 8, so it writes fewer channels than the depth
     * pass's mask 15 and leaves the others as rendered.
     */
    static RenderPipeline coveragePipeline() {
        return encoding("projected_native_coverage_reverse", 8);
    }

    static RenderPipeline depthPipeline() {
        return encoding("projected_native_depth", 15);
    }

    /**
     * The pipeline has one `SourceDepth` sampler, no culling and no depth-stencil state; the
     * fragment shader location is the pipeline name under `core/`.
     */
    private static RenderPipeline encoding(String name, int mask) {
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", name))
                .withVertexShader(Identifier.fromNamespaceAndPath("xaeroearth", "core/projected_native"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("xaeroearth", "core/" + name))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SourceDepth")
                        .build())
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, mask))
                .build();
    }

    /**
     * Renders into the output's colour view only and samples the input's depth with nearest
     * filtering clamped to the edge. That lets `output` and `input` be the same target, because
     * this pass writes colour and reads depth.
     */
    static void encode(RenderPipeline pipeline, TextureTarget output, TextureTarget input) {
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Earth projected depth encoding",
                output.getColorTextureView(),
                Optional.empty()
        )) {
            pass.setPipeline(pipeline);
            pass.bindTexture(
                    "SourceDepth",
                    input.getDepthTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST)
            );
            draw(pass);
        }
    }

    /**
     * The vertex and fragment stages share one shader. The pipeline binds a `ProjectedTileParams`
     * uniform buffer and three samplers, and uses the default depth-stencil state, so composited
     * tiles depth-test against the target.
     */
    static RenderPipeline compositePipeline() {
        Identifier shader = Identifier.fromNamespaceAndPath("xaeroearth", "core/projected_native_tile");
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "projected_native_tile"))
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withUniform("ProjectedTileParams", UniformType.UNIFORM_BUFFER)
                        .withSampler("LowColor")
                        .withSampler("HighColor")
                        .withSampler("EncodedDepth")
                        .build())
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .build();
    }

    /**
     * Passes no clear values, so the target's existing colour and depth are kept. The caller owns
     * the returned pass and must close it.
     */
    static RenderPass openComposite(RenderTarget target) {
        return RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Earth projected map tiles",
                target.getColorTextureView(),
                Optional.empty(),
                target.getDepthTextureView(),
                OptionalDouble.empty()
        );
    }

    static void draw(RenderPass pass) {
        // One instance of three vertices starting at vertex 0. No vertex buffer is set in this
        // class, so the shaders build the triangle themselves.
        pass.draw(3, 1, 0, 0);
    }

    private NativeProjectedDevice() {
    }
}

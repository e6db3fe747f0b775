/*
 * Builds the render pipelines that draw map terrain for a shader pack, plus a full-screen pipeline
 * that merges the pack's output into a destination target. initializeTerrain must run with a
 * vertex format before the five static terrain pipelines are non-null; compatibleTerrain tells
 * whether a format has the exact layout those pipelines expect. target() makes an offscreen target
 * with depth, clear resets it to zero color and zero depth, and composite samples its color and
 * depth together with optional coarse LOD textures to draw over the destination. The projection
 * helpers rewrite the depth row of a raster projection according to whether the device reports a
 * zero-to-one depth range.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector4f;

final class NativeMapPackDevice {
    /**
     * These stay null until initializeTerrain succeeds, and all five are assigned together only
     * after every one has built.
     */
    static RenderPipeline SOLID;
    static RenderPipeline OPAQUE;
    static RenderPipeline TRANSLUCENT;
    static RenderPipeline SHADOW_OPAQUE;
    static RenderPipeline SHADOW_TRANSLUCENT;

    /**
     * The fragment shader reads pack color and depth, three LOD textures and the PackRaster
     * uniform buffer; the vertex side is the stock core/screenquad shader, and composite binds no
     * vertex buffer for it.
     */
    private static final RenderPipeline COMPOSITE = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "map_pack_composite"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Identifier.fromNamespaceAndPath("xaeroearth", "core/map_pack_composite"))
            .withShaderDefine("EARTH_REVERSE_DEPTH", 1)
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withSampler("PackColor")
                    .withSampler("PackDepth")
                    .withSampler("CoarseColor")
                    .withSampler("CoarseHeight")
                    .withSampler("DetailCoverage")
                    .withUniform("PackRaster", UniformType.UNIFORM_BUFFER)
                    .build())
            .withCull(false)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /**
     * Returns at once when OPAQUE is already set, so later calls with another format keep the
     * first pipelines. All five are built into locals first; if any build throws, no field is
     * assigned and a later call retries.
     */
    static void initializeTerrain(VertexFormat format) {
        if (OPAQUE != null) return;
        RenderPipeline solid = terrain(format, "iris_map_solid", false, false);
        RenderPipeline opaque = terrain(format, "iris_map_terrain", false, false);
        RenderPipeline translucent = terrain(format, "iris_map_water", true, false);
        RenderPipeline shadowOpaque = terrain(format, "iris_map_shadow_terrain", false, true);
        RenderPipeline shadowTranslucent = terrain(format, "iris_map_shadow_water", true, true);
        SOLID = solid;
        OPAQUE = opaque;
        TRANSLUCENT = translucent;
        SHADOW_OPAQUE = shadowOpaque;
        SHADOW_TRANSLUCENT = shadowTranslucent;
    }

    /**
     * Accepts only a format with exactly nine elements and 52 bytes per vertex, where each named
     * element sits at the listed offset with the listed format. That is the same 52-byte stride
     * NativePackLightGeometry writes. Example: at_midBlock at offset 48 as RGBA8_SNORM takes 4
     * bytes, ending at 52.
     */
    static boolean compatibleTerrain(VertexFormat format) {
        String[] names = {
                "Position", "Color", "UV0", "UV2", "Normal", "mc_Entity",
                "mc_midTexCoord", "at_tangent", "at_midBlock"
        };
        int[] offsets = {0, 12, 16, 24, 28, 32, 36, 44, 48};
        GpuFormat[] types = {
                GpuFormat.RGB32_FLOAT, GpuFormat.RGBA8_UNORM, GpuFormat.RG32_FLOAT,
                GpuFormat.RG16_SINT, GpuFormat.RGBA8_SNORM, GpuFormat.RG16_SINT,
                GpuFormat.RG32_FLOAT, GpuFormat.RGBA8_SNORM, GpuFormat.RGBA8_SNORM
        };
        // Checking the element count first means the per-name loop also rules out any extra
        // element.
        if (format.getVertexSize() != 52 || format.getElements().size() != names.length) {
            return false;
        }
        for (int i = 0; i < names.length; i++) {
            VertexFormatElement element = format.getElement(names[i]);
            if (element == null || element.offset() != offsets[i] || element.format() != types[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every variant shares one vertex and fragment shader from the kltytonui namespace.
     * translucent chooses translucent blending instead of none, and shadow turns face culling off.
     * The second bind group expects Sampler0, Sampler2 and two uniform buffers on each pass that
     * uses these pipelines.
     */
    private static RenderPipeline terrain(
            VertexFormat format,
            String name,
            boolean translucent,
            boolean shadow
    ) {
        Identifier shader = Identifier.fromNamespaceAndPath(
                "kltytonui",
                "core/native_map"
        );
        return RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", name))
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("Sampler0")
                        .withSampler("Sampler2")
                        .withUniform("MapParams", UniformType.UNIFORM_BUFFER)
                        .withUniform("EarthMaskParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .withVertexBinding(0, format)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(!shadow)
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .withColorTargetState(new ColorTargetState(
                        translucent ? Optional.of(BlendFunction.TRANSLUCENT) : Optional.empty(),
                        GpuFormat.RGBA8_UNORM,
                        15
                ))
                .build();
    }

    /**
     * Allocates an offscreen target of the given size with a depth attachment, using the
     * destination's color texture format.
     */
    static TextureTarget target(RenderTarget destination, int width, int height) {
        return new TextureTarget(
                "Earth Iris map",
                width,
                height,
                true,
                destination.getColorTexture().getFormat()
        );
    }

    static Camera camera(Minecraft minecraft) {
        return minecraft.gameRenderer.mainCamera();
    }

    /**
     * The projection helpers below call this on every use to pick their constants.
     */
    static boolean zeroToOne() {
        return RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
    }

    /**
     * Fixed to true, matching the EARTH_REVERSE_DEPTH define compiled into COMPOSITE and the 0.0
     * depth clear in clear.
     */
    static boolean reverseDepth() {
        return true;
    }

    /**
     * Left-multiplies by an identity whose z row is replaced, so clip z becomes m22*z + m32*w. On
     * a zero-to-one device z' = -2z + w maps depth 0 to NDC 1 and depth 1 to -1; otherwise z is
     * simply negated.
     */
    static Matrix4f packUniformProjection(Matrix4f rasterProjection) {
        return new Matrix4f()
                .m22(zeroToOne() ? -2.0F : -1.0F)
                .m32(zeroToOne() ? 1.0F : 0.0F)
                .mul(rasterProjection);
    }

    /**
     * Same scheme with z' = -0.5z + 0.5w on zero-to-one devices, so NDC -1, 0 and 1 become 1, 0.5
     * and 0; otherwise z is negated.
     */
    static Matrix4f materialProjection(Matrix4f raster) {
        return new Matrix4f()
                .m22(zeroToOne() ? -0.5F : -1.0F)
                .m32(zeroToOne() ? 0.5F : 0.0F)
                .mul(raster);
    }

    /**
     * On zero-to-one devices z' = 2z - w stretches depth 0..1 to -1..1. Otherwise the same matrix
     * object is returned, so mutating the result changes the input.
     */
    static Matrix4f shadowUniformProjection(Matrix4f raster) {
        return zeroToOne()
                ? new Matrix4f().m22(2.0F).m32(-1.0F).mul(raster)
                : raster;
    }

    static int glHandle(GlBuffer buffer) {
        return buffer.handle();
    }

    /**
     * Opening a pass with clear values performs the clear: color to all zeros and depth to 0.0,
     * the far value under reverse depth. Nothing is drawn, so the pass is closed straight away.
     */
    static void clear(RenderTarget target) {
        RenderPass pass = RenderSystem.getDevice()
                .createCommandEncoder()
                .createRenderPass(
                        () -> "Clear Earth Iris map",
                        target.getColorTextureView(),
                        Optional.of(new Vector4f()),
                        target.getDepthTextureView(),
                        OptionalDouble.of(0.0D)
                );
        if (pass != null) pass.close();
    }

    /**
     * Draws over destination without clearing it, since both clear values are empty. When
     * transition is null, the three LOD samplers still need a texture, so the pack color view
     * fills each of those slots.
     */
    static void composite(
            RenderTarget input,
            RenderTarget destination,
            GpuBufferSlice mapping,
            MapPackLodTransition<GpuTextureView> transition
    ) {
        try (RenderPass pass = RenderSystem.getDevice()
                .createCommandEncoder()
                .createRenderPass(
                        () -> "Composite Earth Iris map",
                        destination.getColorTextureView(),
                        Optional.empty(),
                        destination.getDepthTextureView(),
                        OptionalDouble.empty()
                )) {
            // Every input is read with nearest filtering and clamp-to-edge, so depth and coverage
            // come back as stored rather than blended between texels.
            GpuSampler nearest = RenderSystem.getSamplerCache()
                    .getClampToEdge(FilterMode.NEAREST);
            pass.setPipeline(COMPOSITE);
            pass.setUniform("PackRaster", mapping);
            pass.bindTexture("PackColor", input.getColorTextureView(), nearest);
            pass.bindTexture("PackDepth", input.getDepthTextureView(), nearest);
            GpuTextureView fallback = input.getColorTextureView();
            pass.bindTexture(
                    "CoarseColor",
                    transition == null ? fallback : transition.color(),
                    nearest
            );
            pass.bindTexture(
                    "CoarseHeight",
                    transition == null ? fallback : transition.height(),
                    nearest
            );
            pass.bindTexture(
                    "DetailCoverage",
                    transition == null ? fallback : transition.coverage(),
                    nearest
            );
            // Three vertices and one instance with no vertex buffer, so positions come from the
            // core/screenquad vertex shader alone.
            pass.draw(3, 1, 0, 0);
        }
    }

    private NativeMapPackDevice() {
    }
}

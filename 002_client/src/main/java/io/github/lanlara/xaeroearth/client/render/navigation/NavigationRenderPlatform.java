/*
 * Holds the GPU pipelines and render-pass helpers used by the navigation trace and terrain scan
 * renderers. There are two pipelines. The scan pipeline is a full-screen pass that samples scene
 * color and depth and has no depth state. The trace pipeline draws translucent triangles that are
 * depth-tested against the scene. Callers open a pass with open or scanPass, set one of the
 * pipelines and its uniforms, then draw with draw or screenTriangle.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class NavigationRenderPlatform {
    /**
     * Fixed at true, so reverseDepth always returns true and NavigationRenderer always picks the
     * camera's native projection over the forward one.
     */
    static final boolean REVERSE_DEPTH = true;
    /**
     * Has no vertex binding, so the screenquad vertex shader supplies the positions. The sampler
     * names and the uniform name must match the strings TerrainScanRenderer binds.
     */
    static final RenderPipeline SCAN_PIPELINE = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "terrain_scan"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Identifier.fromNamespaceAndPath("xaeroearth", "core/terrain_scan"))
            .withBindGroupLayout(BindGroupLayout.builder().withSampler("SceneColor").withSampler("SceneDepth")
                    .withUniform("TerrainScanParameters", UniformType.UNIFORM_BUFFER).build())
            .withCull(false)
            .withDepthStencilState(Optional.empty())
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();
    private static final Identifier SHADER = Identifier.fromNamespaceAndPath("xaeroearth", "core/navigation_trace");
    /**
     * Keeps the default depth test but turns depth writes off, so terrain hides the trace while
     * the trace never occludes later geometry. POSITION_TEX matches the 20 bytes per vertex that
     * NavigationRenderer uploads.
     */
    static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayout.builder().withUniform("NavigationParameters", UniformType.UNIFORM_BUFFER).build())
            .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "navigation_trace"))
            .withVertexShader(SHADER).withFragmentShader(SHADER)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(DepthStencilState.DEFAULT.depthTest(), false))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    /**
     * The empty clear color and empty depth clear keep the scene's existing color and depth, so
     * the trace is drawn over them and tested against them.
     */
    static RenderPass open(RenderTarget target, CommandEncoder encoder) {
        return encoder.createRenderPass(() -> "Earth navigation trace", target.getColorTextureView(), Optional.empty(),
                target.getDepthTextureView(), OptionalDouble.empty());
    }

    static RenderTarget mainTarget(Minecraft minecraft) {
        return minecraft.gameRenderer.mainRenderTarget();
    }

    /**
     * Matches the scene's size and color format so the whole result can be copied back onto the
     * scene texture; false leaves out a depth attachment.
     */
    static TextureTarget scanTarget(RenderTarget scene) {
        return new TextureTarget("Earth terrain scan", scene.width, scene.height, false,
                scene.getColorTexture().getFormat());
    }

    /**
     * Binds only a color attachment and no depth, which suits the scan pipeline's empty
     * depth-stencil state.
     */
    static RenderPass scanPass(RenderTarget target, CommandEncoder encoder) {
        return encoder.createRenderPass(() -> "Earth terrain scan", target.getColorTextureView(), Optional.empty());
    }

    /**
     * Reports whether the device's clip-space depth runs from zero to one; this picks the
     * projection matrix and is also passed to the scan shader.
     */
    static boolean zeroToOne() {
        return RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
    }

    static boolean reverseDepth() {
        return REVERSE_DEPTH;
    }

    static void screenTriangle(RenderPass pass) {
        // Draws three vertices, one instance, with no offsets: a single triangle whose positions
        // come from the screenquad shader.
        pass.draw(3, 1, 0, 0);
    }

    static void draw(RenderPass pass, GpuBuffer vertices, int count) {
        // Binds the whole buffer, which may be larger than the bytes written, so count alone
        // limits what is drawn.
        pass.setVertexBuffer(0, vertices.slice());
        pass.draw(count, 1, 0, 0);
    }

    private NavigationRenderPlatform() {
    }
}

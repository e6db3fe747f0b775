/*
 * Holds the render pipelines for the map overlays (highlight, explored boundary and unexplored
 * fog), plus helpers that open their render passes and read depth conventions from the active GPU
 * device. The highlight and boundary pipelines share one vertex shader, bind terrain depth and a
 * field sampler, and blend translucently. Their passes open with a colour target only. The fog
 * pipeline's pass also attaches the depth target and uses an EQUAL depth test with writes off.
 * Every renderer issues its draw through the same three-vertex call.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;

final class MapFogPlatform {
    private static final Identifier EDGE_SHADER =
            Identifier.fromNamespaceAndPath("xaeroearth", "core/map_boundary");

    static final RenderPipeline HIGHLIGHT = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "map_highlight"))
            .withVertexShader(EDGE_SHADER)
            .withFragmentShader(Identifier.fromNamespaceAndPath("xaeroearth", "core/map_highlight"))
            .withCull(false)
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withSampler("TerrainDepth")
                    .withSampler("HighlightField")
                    .withUniform("MapHighlightParameters", UniformType.UNIFORM_BUFFER)
                    .build())
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    static final RenderPipeline BOUNDARY = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "map_boundary"))
            .withVertexShader(EDGE_SHADER)
            .withFragmentShader(EDGE_SHADER)
            .withCull(false)
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withSampler("TerrainDepth")
                    .withSampler("BoundaryField")
                    .withUniform("MapBoundaryParameters", UniformType.UNIFORM_BUFFER)
                    .build())
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    /**
     * Tells whether the device's clip-space depth runs from 0 to 1 rather than from -1 to 1;
     * renderers choose projection matrices and uniform flags from it.
     */
    static boolean zeroToOne() {
        return RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
    }

    /**
     * Fixed at 0, so callers always take their clear == 0 branch: the plain native projection, and
     * a third highlight flag of 1.
     */
    static float clearDepth() {
        return 0;
    }

    /**
     * Fixed at false, so the boundary uniform's packed-height flag is always written as 0.
     */
    static boolean packedHeight() {
        return false;
    }

    static RenderPass openBoundary(RenderTarget target) {
        return openColor(target, "Earth explored boundary");
    }

    /**
     * The pass is given no depth attachment, so terrain depth reaches these shaders only through
     * the TerrainDepth sampler binding.
     */
    static RenderPass openColor(RenderTarget target, String name) {
        return RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> name, target.getColorTextureView(), Optional.empty());
    }

    private static final Identifier SHADER =
            Identifier.fromNamespaceAndPath("xaeroearth", "core/map_fog");

    /**
     * The EQUAL test with depth writes off keeps fog only on pixels whose stored depth matches the
     * depth the fog shader produces, and it leaves the depth buffer unchanged.
     */
    static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "map_fog"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false))
            .withCull(false)
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("MapFogParameters", UniformType.UNIFORM_BUFFER)
                    .build())
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /**
     * Returns 0 on zero-to-one depth devices and -1 otherwise; MapFogRenderer writes it into the
     * fog uniform as the far value.
     */
    static float farPlane() {
        return RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 0f : -1f;
    }

    /**
     * Unlike openColor, this attaches the depth target so the pipeline's EQUAL test applies, and
     * the empty optionals give no clear values, so the pass tests against depth already in the
     * target.
     */
    static RenderPass open(RenderTarget target) {
        return RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Earth unexplored map fog", target.getColorTextureView(), Optional.empty(),
                target.getDepthTextureView(), OptionalDouble.empty());
    }

    /**
     * One draw of three vertices and one instance; no caller sets a vertex buffer, so positions
     * must come from the shaders.
     */
    static void draw(RenderPass pass) {
        pass.draw(3, 1, 0, 0);
    }

    private MapFogPlatform() {
    }
}

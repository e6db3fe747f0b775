/*
 * Sets up one render pipeline that turns the minimap's colour target into a layer with a chosen
 * opacity. background clears the whole colour texture to black, with alpha set from a percentage.
 * resolve then draws over the same target, testing against the depth texture that is already
 * there. Calling background first and resolve afterwards keeps the cleared alpha in the pixels the
 * draw does not touch.
 */
package io.github.lanlara.xaeroearth.client.ui;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;

import org.joml.Vector4f;

final class MinimapAlpha implements AutoCloseable {
    private static final Identifier SHADER = Identifier.fromNamespaceAndPath("xaeroearth",
            "core/minimap_alpha");
    /**
     * The depth state compares with NOT_EQUAL and writes no depth, so the existing depth buffer
     * decides which pixels pass and is left unchanged for later use.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "minimap_alpha"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withCull(false)
            .withShaderDefine("EARTH_FAR_DEPTH", 0.0F)
            .withDepthStencilState(new DepthStencilState(CompareOp.NOT_EQUAL, false))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 8))
            .build();

    /**
     * Alpha is percent divided by 100, so 40 gives 0.4 and 100 gives fully opaque black; no
     * clamping is done here.
     */
    void background(RenderTarget target, int percent) {
        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(target.getColorTexture(),
                new Vector4f(0, 0, 0, percent / 100.0F));
    }

    // Full-screen triangle drawn only where the depth buffer was written
    void resolve(RenderTarget target, NativeTerrainScene scene) {
        // Neither colour nor depth is cleared when the pass opens, so the earlier background clear
        // and the terrain depth both survive into the draw; try-with-resources ends the pass.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Earth minimap alpha", target.getColorTextureView(), Optional.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setPipeline(PIPELINE);
            // Draws three vertices as one instance and binds no vertex buffer, so the vertex
            // shader must produce the triangle's positions itself.
            pass.draw(3, 1, 0, 0);
        }
    }

    @Override
    public void close() {
    }
}

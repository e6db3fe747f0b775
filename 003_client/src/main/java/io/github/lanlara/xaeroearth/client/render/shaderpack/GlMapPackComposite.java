/*
 * Draws the shader-pack map image over the destination target in one full-screen-style pass,
 * blending the pack's color with its depth and an optional coarse level-of-detail layer. A shader
 * program and a vertex array are created on the first render call and kept until close. Each
 * render binds five textures to units 0 to 4, sets depth and sampler state, uploads the mapping,
 * region and transition uniforms, and issues one three-vertex draw. All texture and sampler
 * bindings it changes are put back afterwards.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

final class GlMapPackComposite implements AutoCloseable {
    /**
     * Null until the first render. It is compiled inside the render-state scope so that it exists
     * before any uniform is set.
     */
    private KuiMapGlProgram program;
    /**
     * Vertex array name. No attributes are set up on it here, so the three drawn vertices carry no
     * buffer data. Zero means it has not been created or has been deleted.
     */
    private int array;

    void render(
            RenderTarget input,
            RenderTarget output,
            KuiMapDepthTarget depth,
            MapPackDepthMapping mapping,
            MapPackRegion region,
            MapPackLodTransition<Integer> transition
    ) {
        try (KuiMapRenderState scope = new KuiMapRenderState(output, depth)) {
            if (this.program == null) {
                this.program = new KuiMapGlProgram("xaeroearth", "map_pack_composite");
                this.array = GL30.glGenVertexArrays();
            }
            var active = GlStateManager.m_157058_();
            var color = input.m_83975_();
            // Slot order must match the sampler units assigned below. Without a transition, slots
            // 2 to 4 reuse the pack color texture, so every unit the program reads still has a
            // texture bound.
            var textures = new int[] {
                    color,
                    input.m_83980_(),
                    transition == null ? color : transition.color(),
                    transition == null ? color : transition.height(),
                    transition == null ? color : transition.coverage()};
            var previous = new int[textures.length];
            var samplers = new int[textures.length];
            for (var i = 0; i < textures.length; i++) {
                previous[i] = bind(GL13.GL_TEXTURE0 + i, textures[i]);
                // The sampler query runs after bind has switched to unit i, so it reads that
                // unit's binding. Binding sampler 0 then lets each texture's own filtering and
                // wrap state apply.
                samplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
                GL33.glBindSampler(i, 0);
            }
            try {
                RenderSystem.m_69482_();
                RenderSystem.m_69456_(GL11.GL_LEQUAL);
                RenderSystem.m_69458_(true);
                RenderSystem.m_69464_();
                RenderSystem.m_69461_();
                this.program.bind();
                this.program.sampler("PackColor", 0);
                this.program.sampler("PackDepth", 1);
                this.program.sampler("CoarseColor", 2);
                this.program.sampler("CoarseHeight", 3);
                this.program.sampler("DetailCoverage", 4);
                this.program.vector(
                        "PackRaster",
                        mapping.xScale(),
                        mapping.yScale(),
                        mapping.xOffset(),
                        mapping.yOffset());
                this.program.vector("PackOrigin", region.x(), region.bottom(), 0f, 0f);
                // A null transition selects the DISABLED view, so the Coarse* uniforms are still
                // set to defined values.
                var view = transition == null ? MapPackLodTransition.View.DISABLED : transition.view();
                this.program.matrix("PackWorldFromClip", view.inverse());
                this.program.vector(
                        "CoarseSurface",
                        view.originX(),
                        view.originZ(),
                        view.step(),
                        view.brightness());
                this.program.vector(
                        "CoarseGrid",
                        view.coverageX(),
                        view.coverageZ(),
                        view.width(),
                        view.cameraY());
                this.program.vector(
                        "CoarseDepth",
                        view.depthScale(),
                        view.depthBias(),
                        view.packedHeight(),
                        0f);
                GlStateManager.m_157068_(this.array);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            } finally {
                // Restores run from unit 4 down to unit 0, and the saved active value is applied
                // last, so the GL state ends as it was before the call.
                for (var i = previous.length - 1; i >= 0; i--) {
                    bind(GL13.GL_TEXTURE0 + i, previous[i]);
                    GL33.glBindSampler(i, samplers[i]);
                }
                GlStateManager.m_84538_(active);
            }
        }
    }

    /**
     * Selects the unit, reads the 2D texture bound there, binds the new one and returns the old
     * name so the caller can restore it.
     */
    private static int bind(int unit, int texture) {
        GlStateManager.m_84538_(unit);
        var previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager.m_84544_(texture);
        return previous;
    }

    @Override
    public void close() {
        // Both resources are cleared after release, so calling close twice, or before any render,
        // does nothing.
        if (this.program != null) {
            this.program.close();
            this.program = null;
        }
        if (this.array != 0) GL30.glDeleteVertexArrays(this.array);
        this.array = 0;
    }

}

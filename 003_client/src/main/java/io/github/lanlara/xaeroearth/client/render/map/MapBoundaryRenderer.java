/*
 * Draws the map boundary as one full-screen triangle blended over the target's color texture,
 * using the map_boundary program, the terrain depth texture and a caller-supplied height texture.
 * It reads the depth texture from the framebuffer set up by the render state, then draws through
 * its own framebuffer that has only the color texture attached. Texture units 0 and 1, their
 * samplers, the active unit and the draw framebuffer are saved before drawing and put back in a
 * finally block. The program, vertex array and framebuffer are created on the first draw and freed
 * together by close.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;

import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.glDrawArrays;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.GL_TEXTURE1;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_DEPTH_ATTACHMENT;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME;
import static org.lwjgl.opengl.GL30.glDeleteFramebuffers;
import static org.lwjgl.opengl.GL30.glDeleteVertexArrays;
import static org.lwjgl.opengl.GL30.glFramebufferTexture2D;
import static org.lwjgl.opengl.GL30.glGenFramebuffers;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;
import static org.lwjgl.opengl.GL30.glGetFramebufferAttachmentParameteri;
import static org.lwjgl.opengl.GL33.GL_SAMPLER_BINDING;
import static org.lwjgl.opengl.GL33.glBindSampler;

public final class MapBoundaryRenderer implements AutoCloseable {
    /**
     * Null until the first draw; colorTarget and triangle hold valid objects only while this is
     * non-null.
     */
    private KuiMapGlProgram program;
    private int colorTarget;
    /**
     * Vertex array with no attributes set, so the three drawn vertices must be positioned by the
     * shader itself.
     */
    private int triangle;

    public void draw(RenderTarget target, KuiMapDepthTarget depth, MapCamera camera, NativeTerrainScene.Surface surface, int heightTexture) {
        try (KuiMapRenderState state = new KuiMapRenderState(target, depth)) {
            // Read before colorTarget is bound, because afterwards the draw framebuffer has no
            // depth attachment to query.
            int mapDepth = glGetFramebufferAttachmentParameteri(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            if (program == null) {
                program = new KuiMapGlProgram("xaeroearth", "map_boundary");
                triangle = glGenVertexArrays();
                colorTarget = glGenFramebuffers();
            }
            // Drawing through a framebuffer with only the color texture attached lets the depth
            // texture be sampled without also being attached as an output, which GL treats as a
            // feedback loop.
            GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, colorTarget);
            glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, target.m_83975_(), 0);
            int active = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL_TEXTURE0);
            int prevTex0 = glGetInteger(GL_TEXTURE_BINDING_2D), prevSampler0 = glGetInteger(GL_SAMPLER_BINDING);
            GlStateManager._activeTexture(GL_TEXTURE1);
            int prevTex1 = glGetInteger(GL_TEXTURE_BINDING_2D), prevSampler1 = glGetInteger(GL_SAMPLER_BINDING);
            try {
                // Depth testing and writes are off because the shader reads terrain depth from the
                // TerrainDepth sampler instead.
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                program.bind();
                MapBoundaryView view = MapBoundaryView.of(camera, surface, camera.projectionMatrix());
                program.matrix("WorldFromClip", view.inverse());
                program.vector("BoundaryOrigin", view.x(), view.z(), view.step(), view.fieldRow());
                program.vector("BoundaryView", view.width(), view.height(), view.feather(), view.aspect());
                program.vector("BoundaryRay", view.cameraY(), view.slopeX(), view.slopeZ(), 0);
                GlStateManager._activeTexture(GL_TEXTURE0);
                // Sampler object 0 is bound so the texture's own filtering and wrap settings
                // apply.
                glBindSampler(0, 0);
                GlStateManager._bindTexture(mapDepth);
                program.sampler("TerrainDepth", 0);
                GlStateManager._activeTexture(GL_TEXTURE1);
                glBindSampler(1, 0);
                GlStateManager._bindTexture(heightTexture);
                program.sampler("BoundaryField", 1);
                GlStateManager._glBindVertexArray(triangle);
                glDrawArrays(GL_TRIANGLES, 0, 3);
            } finally {
                GlStateManager._activeTexture(GL_TEXTURE1);
                GlStateManager._bindTexture(prevTex1);
                glBindSampler(1, prevSampler1);
                GlStateManager._activeTexture(GL_TEXTURE0);
                GlStateManager._bindTexture(prevTex0);
                glBindSampler(0, prevSampler0);
                GlStateManager._activeTexture(active);
                // Detaches the target's color texture so colorTarget no longer refers to it
                // between draws.
                glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
                GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, target.f_83920_);
            }
        }
    }

    /**
     * Does nothing if draw never ran; resetting program lets a later draw create fresh objects.
     */
    @Override public void close() {
        if (program == null) return;
        program.close();
        glDeleteFramebuffers(colorTarget);
        glDeleteVertexArrays(triangle);
        program = null;
    }
}

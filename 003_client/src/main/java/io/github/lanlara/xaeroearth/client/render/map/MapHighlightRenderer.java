/*
 * Draws chunk highlights over the map as one full-screen triangle, using the map_highlight
 * program, the terrain depth texture and an atlas texture holding a MapHighlightField. The atlas
 * is rewritten only when a different field object is passed, and reallocated only when its size
 * changes. Like the boundary pass, it draws through its own framebuffer that has only the target's
 * color texture attached, saving and restoring texture units 0 and 1, their samplers, the active
 * unit and the draw framebuffer. The program, vertex array, framebuffer and atlas are created
 * lazily and freed by close.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import net.minecraft.client.renderer.texture.DynamicTexture;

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

public final class MapHighlightRenderer implements AutoCloseable {
    /**
     * Compared by reference, so changing the pixels of an already uploaded field is not picked up;
     * pass a new field instead.
     */
    private MapHighlightField uploaded;
    private DynamicTexture atlas;
    private KuiMapGlProgram program;
    private int colorTarget;
    private int triangle;

    public void draw(RenderTarget target, KuiMapDepthTarget depth, MapCamera camera, MapHighlightField field) {
        // A null field, as MapHighlightField returns for no chunks, draws nothing and leaves all
        // GL state untouched.
        if (field == null) return;
        try (KuiMapRenderState state = new KuiMapRenderState(target, depth)) {
            if (field != uploaded) upload(field);
            // Queried before colorTarget is bound, while the render state's framebuffer with the
            // depth attachment is still current.
            int depthTexture = glGetFramebufferAttachmentParameteri(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            if (program == null) {
                program = new KuiMapGlProgram("xaeroearth", "map_highlight");
                triangle = glGenVertexArrays();
                colorTarget = glGenFramebuffers();
            }
            // Only the color texture is attached, so the depth texture can be sampled on unit 0
            // without being bound as an output too.
            GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, colorTarget);
            glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, target.m_83975_(), 0);
            int active = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL_TEXTURE0);
            int prevTex0 = glGetInteger(GL_TEXTURE_BINDING_2D), prevSampler0 = glGetInteger(GL_SAMPLER_BINDING);
            GlStateManager._activeTexture(GL_TEXTURE1);
            int prevTex1 = glGetInteger(GL_TEXTURE_BINDING_2D), prevSampler1 = glGetInteger(GL_SAMPLER_BINDING);
            try {
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                program.bind();
                program.matrix("HighlightFromClip", camera.projectionMatrix().mul(camera.viewMatrix()).invert());
                program.vector("HighlightClip", 1, 0, -1, 0);
                // The camera is split into a chunk index and an offset inside it, keeping the
                // offset below 16: x = -5.5 gives chunk -1 and offset 10.5.
                double chunkX = Math.floor(camera.x() / 16), chunkZ = Math.floor(camera.z() / 16);
                // mask and probes let the shader walk the hash table the same way
                // MapHighlightField filled it.
                program.vector("HighlightGrid", (float) chunkX, (float) chunkZ, field.mask(), field.probes());
                program.vector("HighlightOffset", (float) (camera.x() - 16 * chunkX), (float) (camera.z() - 16 * chunkZ), 0, 0);
                GlStateManager._activeTexture(GL_TEXTURE0);
                glBindSampler(0, 0);
                GlStateManager._bindTexture(depthTexture);
                program.sampler("TerrainDepth", 0);
                GlStateManager._activeTexture(GL_TEXTURE1);
                glBindSampler(1, 0);
                GlStateManager._bindTexture(atlas.m_117963_());
                program.sampler("HighlightField", 1);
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
                glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
                GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, target.f_83920_);
            }
        }
    }

    private void upload(MapHighlightField field) {
        // On the first upload atlas is null, so uploaded.width() is not reached while uploaded is
        // still null.
        if (atlas == null || field.width() != uploaded.width() || field.height() != uploaded.height()) {
            if (atlas != null) atlas.close();
            atlas = new DynamicTexture(field.width(), field.height(), false);
        }
        NativeImage image = atlas.m_117991_();
        // Copies the ints row-major, one per pixel; the array holds exactly width * height
        // entries.
        for (int i = 0; i < field.pixels().length; ++i) image.m_84988_(i % field.width(), i / field.width(), field.pixels()[i]);
        atlas.m_117985_();
        uploaded = field;
    }

    /**
     * The atlas is freed separately from the program objects; nulling uploaded makes the next draw
     * upload again.
     */
    @Override public void close() {
        if (atlas != null) atlas.close();
        if (program != null) {
            program.close();
            glDeleteFramebuffers(colorTarget);
            glDeleteVertexArrays(triangle);
        }
        atlas = null;
        uploaded = null;
        program = null;
    }
}

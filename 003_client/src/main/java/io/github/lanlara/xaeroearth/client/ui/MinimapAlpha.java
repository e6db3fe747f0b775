/*
 * Fills a render target's alpha for the minimap in two passes. background sets one uniform level
 * from a percentage. resolve then draws a single triangle with a shader program, using the terrain
 * scene's depth target. This object owns the program and its vertex array: both are created on the
 * first resolve and released by close.
 */
package io.github.lanlara.xaeroearth.client.ui;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Writes the minimap alpha into a render target, using the terrain scene's depth. */
final class MinimapAlpha implements AutoCloseable {
    private KuiMapGlProgram program;
    private int triangle;

    /**
     * Alpha is percent divided by 100, so 40 gives 0.4. Nothing clamps it here, so callers keep
     * percent between 0 and 100.
     */
    void background(RenderTarget target, int percent) {
        try (var ignored = new KuiMapRenderState(target)) {
            RenderSystem.m_69444_(true, true, true, true);
            GlStateManager.m_84318_(0f, 0f, 0f, percent / 100f);
            GlStateManager.m_84266_(GL11.GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
        }
    }

    void resolve(RenderTarget target, NativeTerrainScene scene) {
        try (var ignored = new KuiMapRenderState(target, scene.depthTarget())) {
            // The GL objects are created on first use, and close sets program back to null, so a
            // resolve after close builds fresh ones.
            if (program == null) {
                program = new KuiMapGlProgram("xaeroearth", "minimap_alpha");
                triangle = GL30.glGenVertexArrays();
            }
            RenderSystem.m_69444_(false, false, false, true);
            RenderSystem.m_69482_();
            RenderSystem.m_69456_(GL11.GL_NOTEQUAL);
            RenderSystem.m_69458_(false);
            RenderSystem.m_69461_();
            RenderSystem.m_69464_();
            program.bind();
            // No attributes are set on this vertex array, so the program itself must supply the
            // positions of the three vertices drawn next.
            GlStateManager.m_157068_(triangle);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        }
    }

    @Override
    public void close() {
        // Closing before any resolve, or closing twice, does nothing because program is null then.
        if (program == null) return;
        program.close();
        GL30.glDeleteVertexArrays(triangle);
        program = null;
    }
}

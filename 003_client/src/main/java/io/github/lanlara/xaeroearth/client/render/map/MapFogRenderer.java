/*
 * Draws a full-screen fog triangle with the map_fog program inside the render state set up for the
 * target and depth buffer. The depth test uses GL_EQUAL with writes off, so only fragments whose
 * depth matches the stored depth are shaded, and blending is off so the fog color replaces what is
 * there. The program and empty vertex array are created on first draw and freed by close.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import static org.lwjgl.opengl.GL11.GL_EQUAL;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.glDrawArrays;
import static org.lwjgl.opengl.GL30.glDeleteVertexArrays;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;

public final class MapFogRenderer implements AutoCloseable {
    private KuiMapGlProgram program;
    private int vao;

    public void draw(RenderTarget target, MapCamera camera, boolean cave, KuiMapDepthTarget depth) {
        try (KuiMapRenderState state = new KuiMapRenderState(target, depth)) {
            if (program == null) {
                program = new KuiMapGlProgram("xaeroearth", "map_fog");
                vao = glGenVertexArrays();
            }
            // Far is always passed as 1 here; cave becomes 1 or 0 in the uniform.
            MapFogView view = MapFogView.of(camera, cave, 1);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL_EQUAL);
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            program.bind();
            program.vector("FogView", view.aspect(), view.cave(), view.far(), 0);
            GlStateManager._glBindVertexArray(vao);
            glDrawArrays(GL_TRIANGLES, 0, 3);
        }
    }

    @Override public void close() {
        if (program == null) return;
        program.close();
        glDeleteVertexArrays(vao);
        program = null;
    }
}

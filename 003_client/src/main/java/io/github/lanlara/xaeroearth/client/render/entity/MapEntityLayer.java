/*
 * Draws captured entity models into the map's color target, testing against the terrain's depth so
 * terrain in front hides them. One shader program, vertex array and buffer are created on first
 * use and kept in static fields for all later calls. Each model is uploaded into that same buffer
 * and drawn with its placement relative to the camera.
 */
package io.github.lanlara.xaeroearth.client.render.entity;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import java.util.Collection;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Draws entity previews into the map, depth-tested against the terrain's depth. */
public final class MapEntityLayer {
    private static KuiMapGlProgram program;
    private static int array, buffer;

    public static void drawModels(MapCamera camera, Collection<EntityPreview.Model> models, RenderTarget target, KuiMapDepthTarget depth) {
        // With no models there is no GL work and no program is created.
        if (models.isEmpty()) return;
        try (KuiMapRenderState state = new KuiMapRenderState(target, depth)) {
            // Set up once. The layout matches EntityPreview's 28-byte vertices: position at 0,
            // normal at 12, and RGBA bytes at 24, normalized to the 0..1 range.
            if (program == null) {
                program = new KuiMapGlProgram("xaeroearth", "map_entity");
                array = GL30.glGenVertexArrays();
                buffer = GL15.glGenBuffers();
                GlStateManager._glBindVertexArray(array);
                GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
                GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 28, 0L);
                GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 28, 12L);
                GL20.glVertexAttribPointer(2, 4, GL11.GL_UNSIGNED_BYTE, true, 28, 24L);
                for (int attribute = 0; attribute < 3; attribute++) GL20.glEnableVertexAttribArray(attribute);
            }
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            // Culling is off, so the captured faces draw whichever way they wind.
            RenderSystem.disableCull();
            program.bind();
            program.matrix("ViewProjection", camera.viewProjectionMatrix());
            GlStateManager._glBindVertexArray(array);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
            for (EntityPreview.Model model : models) {
                // The single buffer is refilled for each model before its draw.
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, model.vertices(), GL15.GL_STREAM_DRAW);
                // The offset from the camera is taken in double before narrowing to float, which
                // keeps precision far from the world origin. The fourth component carries the
                // scale.
                program.vector("Placement", (float) (model.x() - camera.x()), (float) (model.y() - camera.y()), (float) (model.z() - camera.z()), model.scale());
                // The vertex count is bytes divided by 28. After the flip, remaining() is the
                // written length, for example 168 bytes gives 6 vertices.
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, model.vertices().remaining() / 28);
            }
        }
    }

    private MapEntityLayer() {
    }
}

/*
 * Draws navigation trace triangles and map-mark triangles through one shared shader program,
 * vertex array and vertex buffer, all created on the first draw. Each caller supplies a vertex
 * count and a callback that fills a reused native buffer with five floats per vertex.
 * `drawVertices` uploads that buffer and draws it. `draw` first runs the terrain scan pass, then
 * draws the trace with width 1 and no map depth target. `drawMap` draws the trace into a map
 * target at a width from `NavigationTrace.mapWidth`. `close` frees everything here and also closes
 * `TerrainScanRenderer`.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.mapmark.MapMarkMesh;
import io.github.lanlara.xaeroearth.client.navigation.NavigationTrace;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class NavigationRenderer {
    /**
     * Created together with vao and vbo, so a non-null shader means both GL ids are valid, and
     * close deletes all three together.
     */
    private static KuiMapGlProgram shader;
    /**
     * Native staging buffer shared by every draw, holding 20 bytes per vertex; it only ever grows
     * and is freed only in close.
     */
    private static ByteBuffer vertices;
    private static int vao;
    private static int vbo;

    public static void draw(Matrix4f view, Matrix4f projection, Vec3 camera) {
        var minecraft = Minecraft.m_91087_();
        TerrainScanRenderer.draw(minecraft, view, projection, camera);
        // The terrain scan pass goes first, so the trace is drawn over the scene that already
        // holds the scan effect.
        drawTrace(minecraft.m_91385_(), null, view, projection, camera, 1);
    }

    public static void drawMap(RenderTarget target, MapCamera camera, KuiMapDepthTarget depth) {
        // Returns before mapWidth is computed when there is nothing to draw; drawVertices would
        // also stop on a zero count.
        if (NavigationTrace.vertices(Minecraft.m_91087_().f_91073_) == 0) {
            return;
        }
        drawTrace(target, depth, camera.viewMatrix(), camera.projectionMatrix(),
                new Vec3(camera.x(), camera.y(), camera.z()), NavigationTrace.mapWidth(camera, target.f_83915_));
    }

    public static void drawMarks(RenderTarget target, MapCamera camera, KuiMapDepthTarget depth, MapMarkMesh marks) {
        drawVertices(target, depth, camera.viewMatrix(), camera.projectionMatrix(), marks.count(), buffer -> marks.write(buffer, camera));
    }

    private static void drawTrace(RenderTarget target, KuiMapDepthTarget depth, Matrix4f view, Matrix4f projection,
                                  Vec3 camera, double width) {
        var minecraft = Minecraft.m_91087_();
        int count = NavigationTrace.vertices(minecraft.f_91073_);
        // The count is read before the callback runs, so the writer is expected to fill exactly
        // count vertices for the same level.
        drawVertices(target, depth, view, projection, count, buffer -> NavigationTrace.write(buffer, camera, width));
    }

    private static void drawVertices(RenderTarget target, KuiMapDepthTarget depth, Matrix4f view, Matrix4f projection,
                                     int count, Consumer<ByteBuffer> write) {
        if (count == 0) {
            return;
        }

        // Five floats per vertex is 20 bytes, so 300 vertices need 6000 bytes; multiplyExact
        // throws ArithmeticException on overflow instead of producing a negative size.
        int bytes = Math.multiplyExact(count, 5 * Float.BYTES);
        // The buffer is reallocated only when it is too small, so a larger buffer from an earlier
        // draw is reused as is.
        if (vertices == null || vertices.capacity() < bytes) {
            if (vertices != null) {
                MemoryUtil.memFree(vertices);
            }
            // Native byte order is required because GL reads the floats as raw memory.
            vertices = MemoryUtil.memAlloc(bytes).order(ByteOrder.nativeOrder());
        }
        // Resets the position to 0 so the callback writes from the start of the buffer.
        vertices.clear();
        write.accept(vertices);
        // Position and limit frame exactly count vertices, so glBufferData uploads only this
        // draw's data even when the buffer has spare capacity.
        vertices.position(0).limit(bytes);

        try (var state = new KuiMapRenderState(target, depth)) {
            // GL objects are created lazily inside the render-state scope rather than when the
            // class loads.
            if (shader == null) {
                shader = new KuiMapGlProgram("xaeroearth", "navigation_trace");
                vao = GL30.glGenVertexArrays();
                vbo = GL15.glGenBuffers();
            }

            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Depth is tested but not written, so trace triangles can be hidden by the scene but
            // do not hide one another; LEQUAL lets coplanar fragments pass.
            RenderSystem.depthMask(false);
            // Culling is off, so triangles draw whatever their winding.
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            shader.bind();
            shader.matrix("ModelViewMat", view);
            shader.matrix("ProjMat", projection);
            // Seconds elapsed within a repeating 20 second cycle
            shader.vector("RouteAnimation", System.nanoTime() % 20_000_000_000L / 1_000_000_000F, 0, 0, 0);

            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            // The buffer is re-uploaded on every call because the callback refills it on every
            // call; STREAM_DRAW matches that use-once pattern.
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STREAM_DRAW);
            // Attribute 0 takes three position floats at offset 0 and attribute 2 takes two floats
            // at offset 12; the 20-byte stride matches the five-float layout sized above.
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 5 * Float.BYTES, 0);
            GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 5 * Float.BYTES, 3L * Float.BYTES);
            GL20.glEnableVertexAttribArray(0);
            GL20.glEnableVertexAttribArray(2);
            // Vertices are drawn as independent triangles, so count is expected to be a multiple
            // of three.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, count);
        }
    }

    /**
     * Also tears down the terrain scan renderer, so one call releases all GL resources of both
     * passes.
     */
    public static void close() {
        TerrainScanRenderer.close();
        if (shader != null) {
            shader.close();
            shader = null;
            // The old ids stay in the fields, but they are regenerated the next time a draw finds
            // shader null.
            GL30.glDeleteVertexArrays(vao);
            GL15.glDeleteBuffers(vbo);
        }
        if (vertices != null) {
            MemoryUtil.memFree(vertices);
            vertices = null;
        }
    }

    private NavigationRenderer() {
    }
}

/*
 * Turns decoded meshes into GL vertex arrays and draws their opaque vertices in batches with one
 * shared terrain program. upload copies all vertices into a new buffer and records the attribute
 * layout in a new vertex array, then restores the caller's bindings. The returned GpuMesh owns
 * both objects and frees them when closed. drawOpaque wraps each batch in a KuiMapRenderState
 * built from the target and this renderer's depth target, sets fixed GL state, then issues one
 * draw per mesh. The program is compiled on the first draw, so a GL context must be current at
 * that point.
 */
package io.github.lanlara.kltytonui.chunkmap;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Draws uploaded terrain meshes with the kltytonui "terrain" program, depth-tested against its own
 * depth target. Vertex attributes: 0 position, 1 colour, 2 uv, 3 light (integers), 4 normal.
 */
public final class KuiNativeTerrainRenderer implements AutoCloseable {
    private final KuiMapDepthTarget depth = new KuiMapDepthTarget();
    /**
     * Null until the first draw and again after close, so a draw after close compiles the program
     * anew.
     */
    private KuiMapGlProgram program;

    /** Bit i of chunkMask draws the tile's 16-block part at x half i &amp; 1 and z half i &gt;&gt; 1. */
    public record Draw(GpuMesh mesh, Matrix4f modelView, int chunkMask, float skyLightFactor) {
    }

    public static class GpuMesh {
        private final int vao, buffer, count, translucentStart, translucentCount;
        private boolean deleted;

        private GpuMesh(int vao, int buffer, int count, int translucentAlphaStart, int translucentCount, long byteSize, float bottom, float top) {
            this.vao = vao;
            this.buffer = buffer;
            this.count = count;
            this.translucentStart = translucentAlphaStart;
            this.translucentCount = translucentCount;
        }

        /**
         * count holds only the opaque vertex count, and that is the part drawMeshes draws.
         */
        public int opaqueCount() {
            return count;
        }

        public int translucentCount() {
            return translucentCount;
        }

        /**
         * The deleted flag makes a second close do nothing, and drawMeshes skips a mesh once it is
         * closed.
         */
        public void close() {
            if (deleted) return;
            deleted = true;
            GL15.glDeleteBuffers(buffer);
            GL30.glDeleteVertexArrays(vao);
        }
    }

    public KuiMapDepthTarget depthTarget() {
        return depth;
    }

    public GpuMesh upload(KuiNativeMesh mesh) {
        // Saved so that upload leaves the caller's vertex array and buffer bindings as they were,
        // even if a GL call throws.
        int oldArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING), oldBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int vao = GL30.glGenVertexArrays(), buffer = GL15.glGenBuffers();
        try {
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
            // The opaque and translucent vertices go up together in one buffer.
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, mesh.vertices(), GL15.GL_STATIC_DRAW);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 32, 0L);
            GL20.glVertexAttribPointer(1, 4, GL11.GL_UNSIGNED_BYTE, true, 32, 12L);
            GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 32, 16L);
            // The light pair goes through the integer path, so the shader receives the 0-15 values
            // as integers rather than normalized floats.
            GL30.glVertexAttribIPointer(3, 2, GL11.GL_SHORT, 32, 24L);
            // Reads four signed bytes from offset 28: the three normal components plus the spare
            // byte, each normalized to -1..1.
            GL20.glVertexAttribPointer(4, 4, GL11.GL_BYTE, true, 32, 28L);
            for (int attribute = 0; attribute < 5; attribute++) GL20.glEnableVertexAttribArray(attribute);
        } finally {
            GlStateManager._glBindVertexArray(oldArray);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, oldBuffer);
        }
        int opaque = mesh.opaque().count();
        // The translucent count is whatever follows the opaque run. For example, 600 vertices with
        // 420 opaque leave 180.
        return new GpuMesh(vao, buffer, opaque, opaque, mesh.vertexCount() - opaque, mesh.vertexCount() * 32L, mesh.minY(), mesh.maxY());
    }

    /** Draws the opaque part of each mesh; clear first clears colour and depth. */
    public void drawOpaque(RenderTarget target, Matrix4f projection, boolean clear, List<Draw> draws) {
        try (KuiMapRenderState state = new KuiMapRenderState(target, depth)) {
            drawMeshes(projection, clear, draws);
        }
    }

    private void drawMeshes(Matrix4f projection, boolean clear, List<Draw> draws) {
        prepareState(clear);
        // Set after prepareState binds the program, because uniforms go to the bound program.
        program.matrix("Projection", projection);
        for (Draw draw : draws) {
            GpuMesh mesh = draw.mesh();
            // A closed mesh, or one with no opaque vertices, is skipped before its vertex array is
            // bound.
            if (mesh.deleted || mesh.count == 0) continue;
            program.matrix("ModelView", draw.modelView());
            // Packs the sky light factor and the chunk mask into one vec4, with the mask sent as a
            // float. Mask 5 (bits 0 and 2) draws the part at x half 0, z half 0 and the part at x
            // half 0, z half 1.
            program.vector("Draw", draw.skyLightFactor(), draw.chunkMask(), 0, 0);
            GlStateManager._glBindVertexArray(mesh.vao);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, mesh.count);
        }
    }

    /** Depth-tested, depth-writing, back-face culled, unblended and unscissored. */
    private void prepareState(boolean clear) {
        if (program == null) program = new KuiMapGlProgram("kltytonui", "terrain");
        GlStateManager._disableScissorTest();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        if (clear) {
            GlStateManager._clearColor(0, 0, 0, 0);
            GlStateManager._clearDepth(1);
            // Clears colour to transparent black and depth to 1, so with LEQUAL the first fragment
            // at each pixel passes the depth test.
            GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, false);
        }
        program.bind();
    }

    @Override
    public void close() {
        if (program != null) program.close();
        program = null;
        depth.close();
    }
}

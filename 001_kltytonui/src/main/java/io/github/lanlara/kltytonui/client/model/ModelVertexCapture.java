/*
 * Stands in as a buffer source for vanilla renderers and records what they emit instead of drawing
 * it. Each RenderType gets one Capture; its setter methods overwrite the current attribute values,
 * and each vertex-end call snapshots them into a Vertex. Once a Capture holds a full quad or
 * triangle, it adds that face to the shared mesh that ModelRenderService reads after rendering.
 */
package io.github.lanlara.kltytonui.client.model;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.lanlara.kltytonui.model.ModelMesh;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** Captures the quad and triangle vertices issued by vanilla renderers into a mesh. */
final class ModelVertexCapture implements MultiBufferSource {
    /**
     * Package-visible so the capture code can read the finished mesh.
     */
    final ModelMesh<RenderType> mesh = new ModelMesh<>();
    /**
     * Insertion order keeps captures in the order types were first requested, one per type.
     */
    private final Map<RenderType, Capture> consumers = new LinkedHashMap<>();

    public VertexConsumer m_6299_(RenderType type) {
        // The Capture constructor throws for unsupported modes, so nothing is stored for such a
        // type.
        return consumers.computeIfAbsent(type, Capture::new);
    }

    private final class Capture implements VertexConsumer {
        private final RenderType type;
        private final int faceSize;
        private final ArrayList<ModelMesh.Vertex> vertices = new ArrayList<>(4);
        private float x, y, z, u, v, nx, ny, nz;
        /**
         * Colour defaults to opaque white; every attribute keeps its value across vertices until a
         * setter overwrites it.
         */
        private int color = 0xFFFFFFFF, overlay, light;

        Capture(RenderType type) {
            this.type = type;
            // Quads give faces of 4 vertices, triangles 3; any other mode maps to 0 and is
            // rejected below.
            this.faceSize = type.m_173186_() == VertexFormat.Mode.QUADS ? 4
                    : type.m_173186_() == VertexFormat.Mode.TRIANGLES ? 3 : 0;
            if (faceSize == 0) throw new IllegalArgumentException("Unsupported model primitive: " + type.m_173186_());
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Packs ARGB: r 255, g 128, b 0, a 255 gives 0xFFFF8000.
            color = a << 24 | r << 16 | g << 8 | b;
            return this;
        }
        @Override public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }
        public VertexConsumer m_7122_(int u, int v) {
            // u fills the low 16 bits and v the high: u 10, v 3 gives 0x0003000A.
            this.overlay = u | v << 16;
            return this;
        }
        public VertexConsumer m_7120_(int u, int v) {
            // Same packing as overlay: u 0xF0 with v 0xF0 gives 0xF000F0.
            this.light = u | v << 16;
            return this;
        }
        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            this.nx = x;
            this.ny = y;
            this.nz = z;
            return this;
        }
        public void m_7404_(int r, int g, int b, int a) {
            m_6122_(r, g, b, a);
        }
        public void m_141991_() {
            color = 0xFFFFFFFF;
        }

        @Override
        public void m_5752_() {
            // The snapshot takes the current attribute values, including ones left over from
            // earlier vertices.
            vertices.add(new ModelMesh.Vertex(x, y, z, color, u, v, overlay, light, nx, ny, nz));
            if (vertices.size() == faceSize) {
                // The buffer is cleared for the next face; an incomplete face left at the end of
                // rendering is never added.
                mesh.add(type, vertices);
                vertices.clear();
            }
        }
    }
}

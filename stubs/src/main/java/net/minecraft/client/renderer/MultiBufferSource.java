// Stand-in for the game's per-render-type vertex buffers; BufferSource counts what it is asked to draw.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final List<float[]> pending = new ArrayList<>();
        private final List<float[]> drawn = new ArrayList<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return new VertexConsumer() {
                private double x, y, z;

                public VertexConsumer m_5483_(double x, double y, double z) {
                    this.x = x;
                    this.y = y;
                    this.z = z;
                    return this;
                }

                public VertexConsumer m_6122_(int r, int g, int b, int a) {
                    return this;
                }

                public VertexConsumer m_7421_(float u, float v) {
                    return this;
                }

                public VertexConsumer m_7122_(int u, int v) {
                    return this;
                }

                public VertexConsumer m_7120_(int u, int v) {
                    return this;
                }

                public VertexConsumer m_5601_(float x, float y, float z) {
                    return this;
                }

                public void m_5752_() {
                    pending.add(new float[] {(float) x, (float) y, (float) z});
                }

                public void m_7404_(int r, int g, int b, int a) {
                }

                public void m_141991_() {
                }
            };
        }

        /** Ends the batch: the pending vertices count as drawn. */
        public void m_109911_() {
            drawn.addAll(pending);
            pending.clear();
        }

        public List<float[]> drawnVertices() {
            return drawn;
        }
    }
}

// Stand-in for the game's per-render-type vertex buffers. BufferSource keeps the vertices of a batch and,
// when the batch ends, draws them with OpenGL through the game's current projection (textures are not
// modelled: faces are shaded by their normal); it also keeps every drawn position for inspection.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private static final String VERTEX = "#version 150\nin vec3 pos; in vec4 color; in vec3 normal; uniform mat4 projection; out vec4 c;\n"
                + "void main() { gl_Position = projection * vec4(pos, 1.0); c = vec4(color.rgb * (0.5 + 0.5 * abs(normalize(normal).z)), color.a); }";
        private static final String FRAGMENT = "#version 150\nin vec4 c; out vec4 o;\nvoid main() { o = c; }";
        /** Each vertex: x, y, z, r, g, b, a, nx, ny, nz. */
        private final List<float[]> pending = new ArrayList<>();
        private final List<float[]> drawn = new ArrayList<>();
        private int program, vao, vbo;

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return new VertexConsumer() {
                private final float[] vertex = {0, 0, 0, 1, 1, 1, 1, 0, 0, 1};

                public VertexConsumer m_5483_(double x, double y, double z) {
                    vertex[0] = (float) x;
                    vertex[1] = (float) y;
                    vertex[2] = (float) z;
                    return this;
                }

                public VertexConsumer m_6122_(int r, int g, int b, int a) {
                    vertex[3] = r / 255F;
                    vertex[4] = g / 255F;
                    vertex[5] = b / 255F;
                    vertex[6] = a / 255F;
                    return this;
                }

                // This and the next two setters keep nothing, so texture, overlay and light
                // coordinates never reach the draw.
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
                    vertex[7] = x;
                    vertex[8] = y;
                    vertex[9] = z;
                    return this;
                }

                public void m_5752_() {
                    pending.add(vertex.clone());
                }

                // A default colour is not kept here; each vertex keeps whatever colour was last
                // set on it.
                public void m_7404_(int r, int g, int b, int a) {
                }

                public void m_141991_() {
                }
            };
        }

        /** Ends the batch: its quads are drawn far to near, then count as drawn. */
        public void m_109911_() {
            if (!pending.isEmpty() && GLFW.glfwGetCurrentContext() != 0) draw();
            drawn.addAll(pending);
            pending.clear();
        }

        public List<float[]> drawnVertices() {
            return drawn;
        }

        /**
         * Drawn with its own colour-only shader and the current projection alone, where the game
         * uses the render type's shader, textures and model-view state.
         */
        private void draw() {
            List<float[][]> quads = new ArrayList<>();
            for (int i = 0; i + 3 < pending.size(); i += 4)
                quads.add(new float[][] {pending.get(i), pending.get(i + 1), pending.get(i + 2), pending.get(i + 3)});
            quads.sort(Comparator.comparingDouble(quad -> quad[0][2] + quad[1][2] + quad[2][2] + quad[3][2]));
            float[] data = new float[quads.size() * 6 * 10];
            int at = 0;
            for (float[][] quad : quads)
                for (int corner : new int[] {0, 1, 2, 2, 3, 0}) {
                    System.arraycopy(quad[corner], 0, data, at, 10);
                    at += 10;
                }
            if (program == 0) setup();
            GL20.glUseProgram(program);
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "projection"), false, RenderSystem.m_157192_().get(new float[16]));
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STREAM_DRAW);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, at / 10);
        }

        private void setup() {
            program = GL20.glCreateProgram();
            for (int type : new int[] {GL20.GL_VERTEX_SHADER, GL20.GL_FRAGMENT_SHADER}) {
                int shader = GL20.glCreateShader(type);
                GL20.glShaderSource(shader, type == GL20.GL_VERTEX_SHADER ? VERTEX : FRAGMENT);
                GL20.glCompileShader(shader);
                GL20.glAttachShader(program, shader);
            }
            String[] attributes = {"pos", "color", "normal"};
            for (int i = 0; i < 3; i++) GL20.glBindAttribLocation(program, i, attributes[i]);
            GL20.glLinkProgram(program);
            vao = GL30.glGenVertexArrays();
            vbo = GL15.glGenBuffers();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            int[] sizes = {3, 4, 3};
            for (int i = 0, offset = 0; i < 3; offset += sizes[i++] * 4) {
                GL20.glVertexAttribPointer(i, sizes[i], GL11.GL_FLOAT, false, 40, offset);
                GL20.glEnableVertexAttribArray(i);
            }
        }
    }
}

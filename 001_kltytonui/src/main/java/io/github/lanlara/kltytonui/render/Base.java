/*
 * Batches quads into one float array and draws each run that shares a texture with a small shader
 * program of its own: quad appends six vertices, and commitDraws uploads them and issues one draw
 * call. A texture change or beginPaint flushes first, so each batch holds one texture and one
 * unitScale. The program, vertex array and buffer are made on the first flush that has vertices.
 */
package io.github.lanlara.kltytonui.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class Base {
    /** The depth at which the game draws item models in GUIs. */
    private static final float GUI_ITEM_MODEL_Z = 150.0F;
    /**
     * Maps layout pixels to clip space with y flipped: with a 1920-wide viewport and unitScale 2,
     * scale.x is 4/1920, so x 480 lands at 0, the centre.
     */
    private static final String VERTEX = "#version 150\nin vec2 pos; in vec4 color; in vec2 uv; uniform vec2 scale; out vec4 c; out vec2 t;\n"
            + "void main() { gl_Position = vec4(pos.x * scale.x - 1.0, 1.0 - pos.y * scale.y, 0.0, 1.0); c = color; t = uv; }";
    private static final String FRAGMENT = "#version 150\nin vec4 c; in vec2 t; uniform sampler2D tex; uniform int textured; out vec4 o;\n"
            + "void main() { o = textured == 1 ? texture(tex, t) * c : c; }";
    /** Pending vertices: x, y, r, g, b, a, u, v. */
    private static float[] vertices = new float[8 * 6 * 64];
    /**
     * used counts floats, eight per vertex; texture is the id the pending quads share, 0 meaning
     * flat colour.
     */
    private static int used, texture, program, vao, vbo;
    /** Target pixels per layout pixel of the page being painted. */
    private static float unitScale = 1;

    private Base() {}

    public static float getGuiItemModelZ() {
        return GUI_ITEM_MODEL_Z;
    }

    /**
     * Quads already queued are flushed first, since commitDraws applies whatever unitScale holds
     * when it runs.
     */
    public static void beginPaint(float scale) {
        commitDraws();
        unitScale = scale;
    }

    /** Queues a quad through the pose, tinted argb; texture 0 fills with the color. */
    public static void quad(Matrix4f pose, float x0, float y0, float x1, float y1, int argb, int texture,
                            float u0, float v0, float u1, float v1) {
        if (texture != Base.texture) {
            commitDraws();
            Base.texture = texture;
        }
        // Each quad takes 48 floats; the array doubles when they would not fit, 3072 to 6144.
        if (used + 48 > vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
        // The unsigned shift keeps alpha from sign-extending: 0x80FF0000 gives a 128/255, r 1, g
        // 0, b 0.
        float a = (argb >>> 24) / 255F, r = (argb >> 16 & 255) / 255F, g = (argb >> 8 & 255) / 255F, b = (argb & 255) / 255F;
        Vector3f at = new Vector3f();
        for (float[] corner : new float[][] {{x0, y0, u0, v0}, {x1, y0, u1, v0}, {x1, y1, u1, v1},
                {x0, y0, u0, v0}, {x1, y1, u1, v1}, {x0, y1, u0, v1}}) {
            pose.transformPosition(corner[0], corner[1], 0, at);
            float[] vertex = {at.x, at.y, r, g, b, a, corner[2], corner[3]};
            System.arraycopy(vertex, 0, vertices, used, 8);
            used += 8;
        }
    }

    /** Sets the game's projection to the layout pixels of the bound viewport, for renderers drawn in them. */
    public static void guiProjection() {
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        // A 1920 by 1080 viewport at unitScale 2 gives a 960 by 540 projection.
        RenderSystem.m_157425_(new Matrix4f().ortho(0, viewport[2] / unitScale, viewport[3] / unitScale, 0, -1000, 1000));
    }

    /** Draws the queued quads into the bound target, in layout pixels over its viewport. */
    public static void commitDraws() {
        if (used == 0) return;
        if (program == 0) setup();
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GlStateManager._glUseProgram(program);
        // The viewport is read at flush time, so a viewport change needs a flush before it, as
        // FilterRenderer does.
        GL20.glUniform2f(GL20.glGetUniformLocation(program, "scale"), 2 * unitScale / viewport[2], 2 * unitScale / viewport[3]);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "textured"), texture != 0 ? 1 : 0);
        GlStateManager._glBindVertexArray(vao);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, Arrays.copyOf(vertices, used), GL15.GL_STREAM_DRAW);
        GlStateManager._bindTexture(texture);
        GL11.glEnable(GL11.GL_BLEND);
        // Colour blends by source alpha, while destination alpha becomes a plus d times one minus
        // a, the usual over compositing.
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, used / 8);
        used = 0;
    }

    private static void setup() {
        program = GL20.glCreateProgram();
        for (int type : new int[] {GL20.GL_VERTEX_SHADER, GL20.GL_FRAGMENT_SHADER}) {
            int shader = GL20.glCreateShader(type);
            GL20.glShaderSource(shader, type == GL20.GL_VERTEX_SHADER ? VERTEX : FRAGMENT);
            GL20.glCompileShader(shader);
            GL20.glAttachShader(program, shader);
        }
        String[] attributes = {"pos", "color", "uv"};
        // Locations are bound before linking so they match the attribute indices 0 to 2 set up
        // below.
        for (int i = 0; i < 3; i++) GL20.glBindAttribLocation(program, i, attributes[i]);
        GL20.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        GlStateManager._glBindVertexArray(vao);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        int[] sizes = {2, 4, 2};
        for (int i = 0, offset = 0; i < 3; offset += sizes[i++] * 4) {
            // Stride is 32 bytes, one vertex of eight floats; offsets come out 0, 8 and 24 bytes.
            GL20.glVertexAttribPointer(i, sizes[i], GL11.GL_FLOAT, false, 32, offset);
            GL20.glEnableVertexAttribArray(i);
        }
    }
}

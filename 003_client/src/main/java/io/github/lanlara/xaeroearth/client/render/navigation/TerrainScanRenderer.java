/*
 * Applies the terrain scan as a screen-space pass over the scene target. It samples the scene's
 * colour and depth textures and runs a lazily built program in a three-vertex draw. It renders
 * into a separate texture target of the same size, then copies the colour back into the scene. The
 * program is compiled once from resource sources, with the include inlined. The output target is
 * rebuilt whenever the scene size changes. Texture bindings and the active texture unit are saved
 * and restored around the pass.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

final class TerrainScanRenderer {
    /**
     * Offscreen copy of the scene's size, rebuilt on resize and freed in close.
     */
    private static TextureTarget output;
    /**
     * Zero means not yet built; the uniform-location fields below are valid only while this is
     * nonzero.
     */
    private static int program;
    private static int vao;
    private static int inverse;
    private static int origin;
    private static int direction;
    private static int scan;

    static void draw(Minecraft minecraft, Matrix4f view, Matrix4f projection, Vec3 cameraPosition) {
        var frame = TerrainScan.frame(minecraft.f_91073_, cameraPosition);
        // Intensity is 0 at the very start of a burst and after a full fade, so those frames skip
        // the GL work.
        if (frame == null || frame.intensity() <= 0) {
            return;
        }

        var scene = minecraft.m_91385_();
        try (
                var state = new KuiMapRenderState(scene);
                var stack = MemoryStack.stackPush()
        ) {
            // If initialize throws, program stays 0 and the next draw tries again.
            if (program == 0) {
                initialize(minecraft);
            }
            prepareOutput(scene);
            output.m_83947_(true);
            // The pass writes every output pixel with no depth or blending, so its result fully
            // replaces the output contents.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();

            // Saved so the finally block can restore the caller's active unit after both units are
            // rebound.
            int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            // Colour goes on unit 0 and depth on unit 1, matching the sampler units set in
            // initialize.
            int previousColor = bindTexture(GL13.GL_TEXTURE0, scene.m_83975_());
            int previousDepth = bindTexture(GL13.GL_TEXTURE1, scene.m_83980_());
            try {
                GlStateManager._glUseProgram(program);
                GL20.glUniformMatrix4fv(inverse, false,
                        new Matrix4f(projection).mul(view).invert().get(stack.mallocFloat(16)));
                var scanOrigin = frame.origin();
                GL20.glUniform4f(origin, (float) scanOrigin.f_82479_, (float) scanOrigin.f_82480_, (float) scanOrigin.f_82481_, 0);
                // Packs forward X, forward Z and the sector cosine, where -2 means no sector
                // limit.
                GL20.glUniform4f(direction, frame.forwardX(), frame.forwardZ(), frame.sectorCos(), 0);
                GL20.glUniform4f(scan, frame.radius(), frame.intensity(), frame.spacing(), 0);
                GlStateManager._glBindVertexArray(vao);
                // No vertex attributes are set on this VAO, so the vertex shader supplies the
                // positions of the three vertices itself.
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, output.f_83920_);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
                // Rendering to output and copying back avoids sampling the scene texture while
                // writing to it; the sizes match, so NEAREST copies pixels one to one.
                GL30.glBlitFramebuffer(
                        0, 0, scene.f_83915_, scene.f_83916_,
                        0, 0, scene.f_83915_, scene.f_83916_,
                        GL11.GL_COLOR_BUFFER_BIT,
                        GL11.GL_NEAREST
                );
            } finally {
                // Bindings are restored in reverse order, then the originally active unit is
                // reselected.
                bindTexture(GL13.GL_TEXTURE1, previousDepth);
                bindTexture(GL13.GL_TEXTURE0, previousColor);
                GlStateManager._activeTexture(activeTexture);
            }
        }
    }

    private static int bindTexture(int unit, int target) {
        GlStateManager._activeTexture(unit);
        // Returns the texture previously bound to that unit so the caller can restore it.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(target);
        return previous;
    }

    private static void prepareOutput(RenderTarget scene) {
        if (output == null || output.f_83915_ != scene.f_83915_ || output.f_83916_ != scene.f_83916_) {
            if (output != null) {
                output.m_83930_();
            }
            output = new TextureTarget(scene.f_83915_, scene.f_83916_, false, Minecraft.f_91002_);
        }
    }

    private static void initialize(Minecraft minecraft) {
        // The library text replaces the import line because plain GL compilation does not resolve
        // that directive.
        String library = TerrainScanShaderSource.read(minecraft, "include/terrain_scan.glsl");
        String fragment = TerrainScanShaderSource.read(minecraft, "core/terrain_scan.fsh")
                .replace("#moj_import <xaeroearth:terrain_scan.glsl>", library);
        // Compiled before the try; if it fails, compile has already deleted the shader, so there
        // is nothing to clean up.
        int vertexShader = compile(GL20.GL_VERTEX_SHADER, TerrainScanShaderSource.read(minecraft, "core/terrain_scan.vsh"));
        int fragmentShader = 0;
        int linkedProgram = 0;
        try {
            fragmentShader = compile(GL20.GL_FRAGMENT_SHADER, fragment);
            linkedProgram = GL20.glCreateProgram();
            GL20.glAttachShader(linkedProgram, vertexShader);
            GL20.glAttachShader(linkedProgram, fragmentShader);
            GL20.glLinkProgram(linkedProgram);
            if (GL20.glGetProgrami(linkedProgram, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException("Cannot link terrain scan: " + GL20.glGetProgramInfoLog(linkedProgram));
            }
            // Set only after a successful link, so the finally block can tell whether to delete a
            // half-built program.
            program = linkedProgram;
            vao = GL30.glGenVertexArrays();
            GlStateManager._glUseProgram(program);
            // Sampler units are set once, because uniform values persist in the program.
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "SceneColor"), 0);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "SceneDepth"), 1);
            inverse = GL20.glGetUniformLocation(program, "WorldFromClip");
            origin = GL20.glGetUniformLocation(program, "Origin");
            direction = GL20.glGetUniformLocation(program, "Direction");
            scan = GL20.glGetUniformLocation(program, "Scan");
        } finally {
            if (program == 0 && linkedProgram != 0) {
                GL20.glDeleteProgram(linkedProgram);
            }
            // The shaders can be deleted once attached; GL keeps them until the program itself is
            // deleted.
            GL20.glDeleteShader(vertexShader);
            if (fragmentShader != 0) {
                GL20.glDeleteShader(fragmentShader);
            }
        }
    }

    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("Cannot compile terrain scan shader: " + log);
        }
        return shader;
    }

    static void close() {
        if (output != null) {
            output.m_83930_();
            output = null;
        }
        if (program == 0) {
            return;
        }
        // The uniform locations are left stale, but they are reassigned when initialize runs again
        // after program is reset to 0.
        GL20.glDeleteProgram(program);
        GL30.glDeleteVertexArrays(vao);
        program = 0;
    }

    private TerrainScanRenderer() {
    }
}

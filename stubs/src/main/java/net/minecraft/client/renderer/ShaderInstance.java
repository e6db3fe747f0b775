// Stand-in for the game's shader program: compiled and linked from its sources, with the model-view, projection and
// colour uniforms the game sets (null where the program lacks them) and its samplers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import java.util.LinkedHashMap;
import java.util.Map;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public class ShaderInstance implements AutoCloseable {
    public final Uniform f_173308_;
    public final Uniform f_173309_;
    public final Uniform f_173312_;
    private final int program;
    private final Map<String, Integer> samplers = new LinkedHashMap<>();

    public ShaderInstance(String name, String vertex, String fragment) {
        program = GL20.glCreateProgram();
        for (int type : new int[] {GL20.GL_VERTEX_SHADER, GL20.GL_FRAGMENT_SHADER}) {
            int shader = GL20.glCreateShader(type);
            GL20.glShaderSource(shader, type == GL20.GL_VERTEX_SHADER ? vertex : fragment);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0)
                throw new IllegalStateException("Cannot compile " + name + ": " + GL20.glGetShaderInfoLog(shader));
            GL20.glAttachShader(program, shader);
            GL20.glDeleteShader(shader);
        }
        GL20.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0)
            throw new IllegalStateException("Cannot link " + name + ": " + GL20.glGetProgramInfoLog(program));
        f_173308_ = uniform("ModelViewMat", 16);
        f_173309_ = uniform("ProjMat", 16);
        f_173312_ = uniform("ColorModulator", 4);
    }

    private Uniform uniform(String name, int count) {
        int location = GL20.glGetUniformLocation(program, name);
        return location < 0 ? null : new Uniform(location, count);
    }

    public int m_108943_() {
        return program;
    }

    /** The texture the named sampler reads. */
    public void m_173350_(String name, Object texture) {
        // Only an Integer texture id is taken; the game also accepts a render target or texture
        // object, which fails the cast here.
        samplers.put(name, (Integer) texture);
    }

    /** Binds the program, its samplers to units in turn and its uniforms. */
    public void m_173363_() {
        GL20.glUseProgram(program);
        int unit = 0;
        for (Map.Entry<String, Integer> sampler : samplers.entrySet()) {
            int location = GL20.glGetUniformLocation(program, sampler.getKey());
            if (location < 0) continue;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, sampler.getValue());
            GL20.glUniform1i(location, unit++);
        }
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Only these three uniforms are uploaded; the game uploads every uniform the program
        // declares.
        for (Uniform uniform : new Uniform[] {f_173308_, f_173309_, f_173312_}) if (uniform != null) uniform.m_85633_();
    }

    public void m_173362_() {
        GL20.glUseProgram(0);
    }

    @Override
    public void close() {
        GL20.glDeleteProgram(program);
    }
}

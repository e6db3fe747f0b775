/*
 * Compiles a vertex shader and a fragment shader read from class-path resources, links them into
 * one GL program and sets uniforms on it by name. The program handle is created with the object,
 * before either source is read, so the constructor deletes it on any runtime failure before
 * rethrowing. The uniform setters look up the location on every call and write to whichever
 * program is bound, so bind must come first.
 */
package io.github.lanlara.kltytonui.chunkmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;

/**
 * A GLSL program read from the class path: /assets/&lt;namespace&gt;/shaders/map/&lt;name&gt;.vsh and
 * .fsh, compiled as they are (they give their own #version and attribute locations). Uniforms are
 * set by name on the bound program.
 */
public final class KuiMapGlProgram implements AutoCloseable {
    private final int program = GL20.glCreateProgram();

    public KuiMapGlProgram(String namespace, String name) {
        String path = "/assets/" + namespace + "/shaders/map/" + name;
        try {
            attach(GL20.GL_VERTEX_SHADER, path + ".vsh");
            attach(GL20.GL_FRAGMENT_SHADER, path + ".fsh");
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
                throw new IllegalStateException("Cannot link " + path + ": " + GL20.glGetProgramInfoLog(program));
            }
        } catch (RuntimeException failure) {
            GL20.glDeleteProgram(program);
            throw failure;
        }
    }

    private void attach(int type, String path) {
        String source;
        try (InputStream input = KuiMapGlProgram.class.getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing resource instead of throwing, so that
            // case is turned into an explicit error here.
            if (input == null) throw new IllegalStateException("Missing shader " + path);
            source = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        // The log is fetched only when compilation fails, so null means success.
        String log = GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0 ? GL20.glGetShaderInfoLog(shader) : null;
        if (log == null) GL20.glAttachShader(program, shader);
        // An attached shader lives on with the program.
        GL20.glDeleteShader(shader);
        // The throw comes after the delete so that a failed shader object is not left behind. The
        // constructor's catch then deletes the program.
        if (log != null) throw new IllegalStateException("Cannot compile " + path + ": " + log);
    }

    public void bind() {
        GL20.glUseProgram(program);
    }

    public void sampler(String name, int unit) {
        GL20.glUniform1i(GL20.glGetUniformLocation(program, name), unit);
    }

    public void vector(String name, float x, float y, float z, float w) {
        GL20.glUniform4f(GL20.glGetUniformLocation(program, name), x, y, z, w);
    }

    public void matrix(String name, Matrix4f matrix) {
        // The matrix is passed as JOML stores it, column-major, so no transpose is requested.
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, name), false, matrix.get(new float[16]));
    }

    @Override
    public void close() {
        GL20.glDeleteProgram(program);
    }
}

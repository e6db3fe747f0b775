/*
 * Saves GL image-unit bindings and puts them back later. `remember` captures a unit's binding only
 * the first time it is seen after the last `restore`, so the earliest state wins. `restore`
 * rebinds each saved unit, using the core or ARB entry point when available and the EXT one
 * otherwise, then forgets them all.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.EXTShaderImageLoadStore;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GLCapabilities;

final class MapPackImageBindings {
    private record Binding(int texture, int level, boolean layered, int layer,
                           int access, int format) {
        static Binding capture(int unit) {
            int texture = GL30.glGetIntegeri(GL42C.GL_IMAGE_BINDING_NAME, unit);
            // An empty unit is recorded with texture 0 and a fixed read-only R8 access and format,
            // so `restore` can rebind it with the same call.
            if (texture == 0) return new Binding(0, 0, false, 0,
                    GL15.GL_READ_ONLY, GL30.GL_R8);
            return new Binding(texture,
                    GL30.glGetIntegeri(GL42C.GL_IMAGE_BINDING_LEVEL, unit),
                    GL30.glGetIntegeri(GL42C.GL_IMAGE_BINDING_LAYERED, unit) != 0,
                    GL30.glGetIntegeri(GL42C.GL_IMAGE_BINDING_LAYER, unit),
                    GL30.glGetIntegeri(GL42C.GL_IMAGE_BINDING_ACCESS, unit),
                    GL30.glGetIntegeri(GL42C.GL_IMAGE_BINDING_FORMAT, unit));
        }

        void restore(int unit, boolean core) {
            if (core) {
                GL42C.glBindImageTexture(unit, texture, level, layered, layer, access, format);
            } else {
                EXTShaderImageLoadStore.glBindImageTextureEXT(
                        unit, texture, level, layered, layer, access, format);
            }
        }
    }

    private final Map<Integer, Binding> previous = new HashMap<>();

    void remember(int unit) {
        previous.computeIfAbsent(unit, Binding::capture);
    }

    void restore() {
        // With nothing saved, the GL capability query is skipped.
        if (previous.isEmpty()) return;
        GLCapabilities gl = GL.getCapabilities();
        boolean core = gl.OpenGL42 || gl.GL_ARB_shader_image_load_store;
        previous.forEach((unit, binding) -> binding.restore(unit, core));
        previous.clear();
    }
}

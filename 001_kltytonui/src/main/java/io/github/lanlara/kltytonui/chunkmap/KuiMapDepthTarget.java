package io.github.lanlara.kltytonui.chunkmap;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * A depth texture that {@link KuiMapRenderState} puts in a target's place of depth. It takes the
 * size of the target it is attached to.
 */
public final class KuiMapDepthTarget {
    private int texture, width, height;

    int texture(int width, int height) {
        // Reused while the size matches; a new size reallocates storage under the same texture
        // name.
        if (texture != 0 && width == this.width && height == this.height) return texture;
        if (texture == 0) texture = GL11.glGenTextures();
        // The caller's 2D binding on the active unit is put back afterwards.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // Null data allocates storage only; contents are undefined until cleared or drawn.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, width, height, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        this.width = width;
        this.height = height;
        return texture;
    }

    void close() {
        // GL ignores name 0, so closing twice or before first use has no effect.
        GL11.glDeleteTextures(texture);
        texture = 0;
    }
}

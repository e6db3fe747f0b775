// Stand-in for the game's dynamic texture: a native image and the GL texture it uploads to.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import org.lwjgl.opengl.GL11;

/**
 * Upload here puts back the texture that was bound before it, where the game's leaves this texture
 * bound.
 */
public class DynamicTexture implements AutoCloseable {
    private final NativeImage pixels;
    private int id = -1;

    public DynamicTexture(int width, int height, boolean calloc) {
        pixels = new NativeImage(width, height, calloc);
    }

    public NativeImage m_117991_() {
        return pixels;
    }

    public int m_117963_() {
        if (id == -1) id = GL11.glGenTextures();
        return id;
    }

    /** Uploads the whole image, nearest-filtered. */
    public void m_117985_() {
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, m_117963_());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, pixels.m_84982_(), pixels.m_85084_(), 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, pixels.pixels());
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
    }

    @Override
    public void close() {
        pixels.close();
        if (id != -1) GL11.glDeleteTextures(id);
        id = -1;
    }
}

// Stand-in for the game's render target: a real OpenGL framebuffer with a colour texture and, when asked,
// a depth texture (depth only, at the depth attachment, as the game makes it).
package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class RenderTarget {
    public final boolean f_83924_;
    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    public int f_83920_ = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private final float[] clearColor = {1, 1, 1, 0};
    public int f_83923_ = GL11.GL_NEAREST;

    public RenderTarget(boolean useDepth) {
        this.f_83924_ = useDepth;
    }

    /** Resizes: the old buffers are deleted and new ones made at the new size, then cleared. */
    public void m_83941_(int width, int height, boolean onOsx) {
        // The game queues a resize made off the render thread and turns depth testing on first;
        // this stub does neither and remakes the buffers at once.
        m_83930_();
        f_83915_ = f_83917_ = width;
        f_83916_ = f_83918_ = height;
        f_83920_ = GL30.glGenFramebuffers();
        colorTextureId = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        if (f_83924_) {
            depthBufferId = texture(GL11.GL_DEPTH_COMPONENT, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthBufferId, 0);
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Framebuffer incomplete: " + status);
        m_83954_(onOsx);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    private int texture(int internalFormat, int format, int type) {
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, f_83923_);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, f_83923_);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, f_83915_, f_83916_, 0, format, type, (java.nio.ByteBuffer) null);
        return texture;
    }

    public void m_83930_() {
        if (f_83920_ < 0) return;
        GL11.glDeleteTextures(colorTextureId);
        if (depthBufferId >= 0) GL11.glDeleteTextures(depthBufferId);
        GL30.glDeleteFramebuffers(f_83920_);
        f_83920_ = colorTextureId = depthBufferId = -1;
    }

    public void m_83931_(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    public void m_83936_(int filter) {
        f_83923_ = filter;
        // The game's version binds texture 0 again afterwards; here the colour texture is left
        // bound.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTextureId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
    }

    /** Binds for drawing, and sets the viewport to the target when asked. */
    public void m_83947_(boolean setViewport) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        if (setViewport) GL11.glViewport(0, 0, f_83917_, f_83918_);
    }

    public void m_83970_() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public void m_83954_(boolean onOsx) {
        m_83947_(true);
        GL11.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GL11.glClearDepth(1);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | (f_83924_ ? GL11.GL_DEPTH_BUFFER_BIT : 0));
        m_83970_();
    }

    public int m_83975_() {
        return colorTextureId;
    }

    public int m_83980_() {
        return depthBufferId;
    }
}

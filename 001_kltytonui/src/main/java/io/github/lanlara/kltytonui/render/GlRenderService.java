/*
 * Implements the render service with OpenGL: each target is a colour texture attached to a
 * framebuffer, plus a depth-stencil renderbuffer made on demand. Each method that binds a target
 * restores the earlier framebuffer binding before returning, except push, whose scope rebinds it
 * on close. Both push and close flush Base's queued quads first, so they land in the target they
 * were meant for.
 */
package io.github.lanlara.kltytonui.render;

import com.mojang.blaze3d.platform.GlStateManager;

import io.github.lanlara.kltytonui.spi.FboHandle;
import io.github.lanlara.kltytonui.spi.KuiRenderService;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** The mod's render service: off-screen targets are OpenGL framebuffers. */
public final class GlRenderService implements KuiRenderService {
    @Override
    public FboHandle createOffscreenTarget(int width, int height, boolean depth) {
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Storage is allocated without data, so contents are undefined until the target is cleared
        // or drawn into.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        FboHandle target = new FboHandle(width, height, GL30.glGenFramebuffers(), texture);
        int previous = bind(target.framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        // The combined depth-stencil storage is attached at the depth point only here;
        // enableStencil attaches it at the depth-stencil point.
        if (depth) attachDepthStencil(target, GL30.GL_DEPTH_ATTACHMENT);
        boolean complete = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE;
        bind(previous);
        // An incomplete framebuffer is freed at once and null returned, so callers must check for
        // null.
        if (complete) return target;
        destroyBackgroundTarget(target);
        return null;
    }

    private static void attachDepthStencil(FboHandle target, int attachment) {
        // The renderbuffer is made once per target and reused by later attachments.
        if (target.depthStencil == 0) {
            target.depthStencil = GL30.glGenRenderbuffers();
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, target.depthStencil);
            GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH24_STENCIL8, target.width, target.height);
        }
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, attachment, GL30.GL_RENDERBUFFER, target.depthStencil);
    }

    private static int bind(int framebuffer) {
        int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        return previous;
    }

    @Override
    public void enableStencil(FboHandle target) {
        int previous = bind(target.framebuffer);
        attachDepthStencil(target, GL30.GL_DEPTH_STENCIL_ATTACHMENT);
        bind(previous);
    }

    @Override
    public void destroyBackgroundTarget(FboHandle target) {
        GL30.glDeleteFramebuffers(target.framebuffer);
        GL11.glDeleteTextures(target.texture);
        if (target.depthStencil != 0) GL30.glDeleteRenderbuffers(target.depthStencil);
    }

    @Override
    public void drawOffscreenTexture(Matrix4f pose, FboHandle target, int width, int height) {
        // v runs 1 to 0 because GL texture rows start at the bottom, which keeps the target's
        // contents upright; the flush draws it at once.
        Base.quad(pose, 0, 0, width, height, 0xFFFFFFFF, target.texture, 0, 1, 1, 0);
        Base.commitDraws();
    }

    @Override
    public Scope pushBackgroundTarget(FboHandle target) {
        Base.commitDraws();
        int previous = bind(target.framebuffer);
        return () -> {
            Base.commitDraws();
            bind(previous);
        };
    }

    @Override
    public void clear(FboHandle target, float r, float g, float b, float a) {
        int previous = bind(target.framebuffer);
        GlStateManager._clearColor(r, g, b, a);
        GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT, false);
        bind(previous);
    }

    @Override
    public void clearStencilBuffer() {
        // Clears the stencil of whichever framebuffer is bound now, to 0, not of a given target.
        GL11.glClearStencil(0);
        GlStateManager._clear(GL11.GL_STENCIL_BUFFER_BIT, false);
    }
}

/*
 * Wraps map drawing in a save-and-restore pair: the constructor reads the GL bindings, blend and
 * depth settings, enable flags, viewport, scissor box and colour mask before rebinding for the
 * pass, and close writes each saved value back. Construct it before the passes change anything and
 * close it once after them, as a try-with-resources block does; attachments are swapped only when
 * both targets are given.
 */
package io.github.lanlara.kltytonui.chunkmap;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Saves the GL state that map passes change, binds the target (if any) with its viewport and, if a
 * depth target is given, that depth target as its depth attachment. Close puts all of it back, the
 * states that the game's state manager caches through that manager, so its cache matches GL again.
 */
public final class KuiMapRenderState implements AutoCloseable {
    /**
     * Each entry's result lands in values at the same index, and close reads those indices by
     * number, so reordering this list means updating close too.
     */
    private static final int[] VALUES = {
        GL30.GL_DRAW_FRAMEBUFFER_BINDING, GL30.GL_READ_FRAMEBUFFER_BINDING, GL20.GL_CURRENT_PROGRAM, GL30.GL_VERTEX_ARRAY_BINDING,
        GL15.GL_ARRAY_BUFFER_BINDING, GL13.GL_ACTIVE_TEXTURE, GL11.GL_DEPTH_FUNC, GL11.GL_DEPTH_WRITEMASK,
        GL14.GL_BLEND_SRC_RGB, GL14.GL_BLEND_DST_RGB, GL14.GL_BLEND_SRC_ALPHA, GL14.GL_BLEND_DST_ALPHA
    };
    private static final int[] FLAGS = {GL11.GL_DEPTH_TEST, GL11.GL_BLEND, GL11.GL_CULL_FACE, GL11.GL_SCISSOR_TEST};
    /**
     * Viewport and scissor hold x, y, width, height; colorMask holds one int per channel, nonzero
     * when that channel is written.
     */
    private final int[] values = new int[VALUES.length], viewport = new int[4], scissor = new int[4], colorMask = new int[4];
    private final boolean[] flags = new boolean[FLAGS.length];
    private final RenderTarget attached;
    /**
     * The target's own depth and stencil attachment names, read only when a depth target is
     * swapped in; otherwise they stay 0 and close never uses them.
     */
    private int depth, stencil;

    public KuiMapRenderState(RenderTarget target) {
        this(target, null);
    }

    public KuiMapRenderState(RenderTarget target, KuiMapDepthTarget depthTarget) {
        for (int i = 0; i < VALUES.length; i++) values[i] = GL11.glGetInteger(VALUES[i]);
        for (int i = 0; i < FLAGS.length; i++) flags[i] = GL11.glIsEnabled(FLAGS[i]);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
        GL11.glGetIntegerv(GL11.GL_COLOR_WRITEMASK, colorMask);
        attached = depthTarget == null ? null : target;
        if (target == null) return;
        target.m_83947_(true);
        if (depthTarget == null) return;
        // These queries read whatever is bound as GL_FRAMEBUFFER, which is the target bound just
        // above, so they must follow that bind.
        depth = attachment(GL30.GL_DEPTH_ATTACHMENT);
        stencil = attachment(GL30.GL_STENCIL_ATTACHMENT);
        // The stencil slot is emptied before the new depth texture goes in, so no stencil image of
        // the target's own depth buffer stays attached beside it.
        attach(GL30.GL_STENCIL_ATTACHMENT, 0);
        attach(GL30.GL_DEPTH_ATTACHMENT, depthTarget.texture(target.f_83915_, target.f_83916_));
    }

    private static int attachment(int attachment) {
        return GL30.glGetFramebufferAttachmentParameteri(GL30.GL_FRAMEBUFFER, attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
    }

    private static void attach(int attachment, int texture) {
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, attachment, GL11.GL_TEXTURE_2D, texture, 0);
    }

    @Override
    public void close() {
        if (attached != null) {
            // The passes may leave another framebuffer bound and attach works on the bound one, so
            // the target is rebound first; the saved draw and read bindings below then replace
            // this bind.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, attached.f_83920_);
            attach(GL30.GL_DEPTH_ATTACHMENT, depth);
            attach(GL30.GL_STENCIL_ATTACHMENT, stencil);
        }
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, values[0]);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, values[1]);
        GL20.glUseProgram(values[2]);
        GL30.glBindVertexArray(values[3]);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, values[4]);
        // GL_ACTIVE_TEXTURE gives the unit enum itself, GL_TEXTURE0 plus n, which is what this
        // call takes.
        GlStateManager._activeTexture(values[5]);
        RenderSystem.depthFunc(values[6]);
        RenderSystem.depthMask(values[7] != 0);
        RenderSystem.blendFuncSeparate(values[8], values[9], values[10], values[11]);
        if (flags[0]) RenderSystem.enableDepthTest();
        else RenderSystem.disableDepthTest();
        if (flags[1]) RenderSystem.enableBlend();
        else RenderSystem.disableBlend();
        if (flags[2]) RenderSystem.enableCull();
        else RenderSystem.disableCull();
        if (flags[3]) GlStateManager._enableScissorTest();
        else GlStateManager._disableScissorTest();
        GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        GL11.glScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
        RenderSystem.colorMask(colorMask[0] != 0, colorMask[1] != 0, colorMask[2] != 0, colorMask[3] != 0);
    }
}

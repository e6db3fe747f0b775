// Stand-in for the game's GL state wrapper: each call goes straight to OpenGL. The files call some
// members by their mapped names and others by their SRG names, so both stand here.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class GlStateManager {
    private GlStateManager() {}

    public static void _activeTexture(int texture) {
        GL13.glActiveTexture(texture);
    }

    public static void m_84538_(int texture) {
        _activeTexture(texture);
    }

    public static int _getActiveTexture() {
        // The game answers from its own cached unit; this stub asks OpenGL each time.
        return GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    }

    public static int m_157058_() {
        return _getActiveTexture();
    }

    public static void _bindTexture(int texture) {
        // The game records the binding per unit and skips rebinding the same texture.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void m_84544_(int texture) {
        _bindTexture(texture);
    }

    public static void _pixelStore(int name, int value) {
        GL11.glPixelStorei(name, value);
    }

    public static void _glBindBuffer(int target, int buffer) {
        GL15.glBindBuffer(target, buffer);
    }

    public static void m_84480_(int target, int buffer) {
        _glBindBuffer(target, buffer);
    }

    public static void _glBindVertexArray(int array) {
        GL30.glBindVertexArray(array);
    }

    public static void m_157068_(int array) {
        _glBindVertexArray(array);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
    }

    public static void _glUseProgram(int program) {
        GL20.glUseProgram(program);
    }

    public static void m_84478_(int program) {
        _glUseProgram(program);
    }

    public static void _enableScissorTest() {
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
    }

    public static void _disableScissorTest() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    public static void _scissorBox(int x, int y, int width, int height) {
        GL11.glScissor(x, y, width, height);
    }

    public static void _clearColor(float r, float g, float b, float a) {
        GL11.glClearColor(r, g, b, a);
    }

    public static void m_84318_(float r, float g, float b, float a) {
        _clearColor(r, g, b, a);
    }

    public static void _clearDepth(double depth) {
        GL11.glClearDepth(depth);
    }

    /**
     * checkError is ignored here; the game reads the GL error afterwards when it is true.
     */
    public static void _clear(int mask, boolean checkError) {
        GL11.glClear(mask);
    }

    public static void m_84266_(int mask, boolean checkError) {
        _clear(mask, checkError);
    }
}

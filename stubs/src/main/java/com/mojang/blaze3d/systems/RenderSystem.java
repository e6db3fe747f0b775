// Stand-in for the game's render state facade: state changes go straight to OpenGL; the projection
// matrix and shader textures are kept for the code that reads them back.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class RenderSystem {
    private static com.mojang.math.Matrix4f projection = new com.mojang.math.Matrix4f(new Matrix4f().get(new float[16]));
    private static final int[] shaderTextures = new int[12];
    private static float[] shaderColor = {1, 1, 1, 1};

    private RenderSystem() {}

    public static void enableDepthTest() {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void m_69482_() {
        enableDepthTest();
    }

    public static void disableDepthTest() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void depthFunc(int function) {
        GL11.glDepthFunc(function);
    }

    public static void m_69456_(int function) {
        depthFunc(function);
    }

    public static void depthMask(boolean write) {
        GL11.glDepthMask(write);
    }

    public static void m_69458_(boolean write) {
        depthMask(write);
    }

    public static void enableBlend() {
        GL11.glEnable(GL11.GL_BLEND);
    }

    public static void disableBlend() {
        GL11.glDisable(GL11.GL_BLEND);
    }

    public static void m_69461_() {
        disableBlend();
    }

    public static void defaultBlendFunc() {
        blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        org.lwjgl.opengl.GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void enableCull() {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void m_69481_() {
        enableCull();
    }

    public static void disableCull() {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static void m_69464_() {
        disableCull();
    }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {
        GL11.glColorMask(r, g, b, a);
    }

    public static void m_69444_(boolean r, boolean g, boolean b, boolean a) {
        colorMask(r, g, b, a);
    }

    public static com.mojang.math.Matrix4f m_157192_() {
        return projection;
    }

    public static void m_157425_(Matrix4f matrix) {
        projection = matrix instanceof com.mojang.math.Matrix4f older ? older : new com.mojang.math.Matrix4f(matrix.get(new float[16]));
    }

    /**
     * Replaces the array, so one read earlier from m_157197_ keeps the old colour; the game writes
     * into its same array.
     */
    public static void m_157429_(float r, float g, float b, float a) {
        shaderColor = new float[] {r, g, b, a};
    }

    public static float[] m_157197_() {
        return shaderColor;
    }

    /**
     * An out-of-range unit throws here, while the game's RenderSystem ignores it and answers 0
     * when read.
     */
    public static void setShaderTexture(int unit, int texture) {
        shaderTextures[unit] = texture;
    }

    public static int getShaderTexture(int unit) {
        return shaderTextures[unit];
    }
}

package io.github.lanlara.kltytonui.render;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;

public final class MatrixBridge {
    private MatrixBridge() {}

    /** Reads the game's older matrix through its column-major store. */
    public static Matrix4f fromMojang(com.mojang.math.Matrix4f matrix) {
        FloatBuffer values = BufferUtils.createFloatBuffer(16);
        // The new matrix reads the same 16 floats column by column.
        matrix.m_27650_(values);
        return new Matrix4f(values);
    }
}

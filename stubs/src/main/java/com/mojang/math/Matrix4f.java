// Stand-in for the game's older (1.19) matrix, which some files still name: sixteen values, column by column. It is a
// JOML matrix, so the projection the render system keeps serves the files that name either.
package com.mojang.math;

import java.nio.FloatBuffer;

public class Matrix4f extends org.joml.Matrix4f {
    public Matrix4f(float[] columns) {
        set(columns);
    }

    public void m_27650_(FloatBuffer buffer) {
        buffer.put(0, get(new float[16]));
    }
}

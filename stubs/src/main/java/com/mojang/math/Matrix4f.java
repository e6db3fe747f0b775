// Stand-in for the game's older (1.19) matrix, which some files still name: sixteen values, column by column.
package com.mojang.math;

import java.nio.FloatBuffer;

public final class Matrix4f {
    private final float[] values;

    public Matrix4f(float[] columns) {
        values = columns.clone();
    }

    public void m_27650_(FloatBuffer buffer) {
        for (int i = 0; i < 16; i++) buffer.put(i, values[i]);
    }
}

// Stand-in for the game's shader uniform: the values set, uploaded to its program's location.
package com.mojang.blaze3d.shaders;

import org.lwjgl.opengl.GL20;

public class Uniform {
    private final int location;
    private final float[] values;

    public Uniform(int location, int count) {
        this.location = location;
        values = new float[count];
    }

    public void m_5941_(float[] values) {
        System.arraycopy(values, 0, this.values, 0, this.values.length);
    }

    public void m_5805_(float x, float y, float z, float w) {
        m_5941_(new float[] {x, y, z, w});
    }

    /** Sends the values to the bound program: a matrix or a vector by their count. */
    public void m_85633_() {
        if (values.length == 16) GL20.glUniformMatrix4fv(location, false, values);
        else GL20.glUniform4fv(location, values);
    }
}

/*
 * Reads the Matrix4f and Matrix3f held by a PoseStack, so render code can pass them to JOML-based
 * drawing calls.
 */
package io.github.lanlara.kltytonui.render;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class PoseMatrices {
    private PoseMatrices() {}

    public static Matrix4f of(PoseStack poseStack) {
        return poseStack.m_85850_().m_252922_();
    }

    public static Matrix3f normal(PoseStack poseStack) {
        return poseStack.m_85850_().m_252943_();
    }
}

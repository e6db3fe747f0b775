// Stand-in for Iris's shadow projections: orthographic over a half plane, or perspective with a field of view.
package net.irisshaders.iris.shadows;

import org.joml.Matrix4f;

public final class ShadowMatrices {
    private ShadowMatrices() {}

    public static Matrix4f createOrthoMatrix(float halfPlaneLength, float nearPlane, float farPlane) {
        return new Matrix4f().ortho(-halfPlaneLength, halfPlaneLength, -halfPlaneLength, halfPlaneLength, nearPlane, farPlane);
    }

    public static Matrix4f createPerspectiveMatrix(float fov) {
        return new Matrix4f().perspective((float) Math.toRadians(fov), 1, 0.05F, 256);
    }
}

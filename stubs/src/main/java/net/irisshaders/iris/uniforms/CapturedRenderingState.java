// Stand-in for Iris's captured render state: the model-view and projection its uniforms read, and the alpha test.
package net.irisshaders.iris.uniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();
    private Matrix4fc gbufferModelView = new Matrix4f();
    private Matrix4fc gbufferProjection = new Matrix4f();
    private float currentAlphaTest;

    public Matrix4fc getGbufferModelView() {
        return gbufferModelView;
    }

    public void setGbufferModelView(Matrix4fc matrix) {
        gbufferModelView = matrix;
    }

    public Matrix4fc getGbufferProjection() {
        return gbufferProjection;
    }

    public void setGbufferProjection(Matrix4fc matrix) {
        gbufferProjection = matrix;
    }

    public float getCurrentAlphaTest() {
        return currentAlphaTest;
    }

    public void setCurrentAlphaTest(float alphaTest) {
        currentAlphaTest = alphaTest;
    }
}

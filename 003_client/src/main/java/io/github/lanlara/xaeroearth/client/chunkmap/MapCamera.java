package io.github.lanlara.xaeroearth.client.chunkmap;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * A view of the map. Its matrices work on coordinates relative to the focus (x, y, z), which sits at
 * the centre of the view rectangle (viewX, viewY, viewWidth, viewHeight) of a width x height target,
 * in pixels from the top left. yaw turns the view about the vertical axis, angle tilts it from
 * straight down (0) towards the horizon, and roll turns the picture. "street" looks through a
 * perspective of fieldOfView degrees; the other modes are orthographic at pixelsPerBlock.
 * Every matrix is a fresh copy.
 */
public record MapCamera(double x, double y, double z, double pixelsPerBlock, double yaw, double angle, String mode,
                        int width, int height, double unit, double fieldOfView, int viewWidth, int viewHeight,
                        double viewX, double viewY, double roll, boolean matchPlanarFootprint, boolean minimap) {
    /** The orthographic eye sits this far from the focus, above any terrain it looks at. */
    private static final float ORTHOGRAPHIC_EYE = 16384F;

    public Matrix4f viewMatrix() {
        // Points are turned by yaw first, then tilted, then rolled, then pushed eyeDistance away.
        // An angle of 0 rotates by a quarter turn, so the view looks straight down.
        return new Matrix4f().translation(0F, 0F, -eyeDistance()).rotateZ((float) roll)
                .rotateX((float) (Math.PI / 2 - angle)).rotateY((float) yaw);
    }

    public Matrix4f projectionMatrix() {
        return projection(0, 0, width, height);
    }

    /** The projection whose clip space covers only the view rectangle. */
    public Matrix4f viewportProjectionMatrix() {
        return projection(viewX, viewY, viewWidth, viewHeight);
    }

    public Matrix4f viewProjectionMatrix() {
        return projectionMatrix().mul(viewMatrix());
    }

    /** The eye relative to the focus. */
    public Vector3f eyeOffset() {
        // Inverting the view maps the eye at the origin back into focus-relative coordinates.
        return viewMatrix().invert().transformPosition(new Vector3f());
    }

    /** The ray through a target pixel: [0] its start on the near plane relative to the focus, [1] its unit direction. */
    public Vector3f[] ray(double screenX, double screenY) {
        Matrix4f inverse = viewProjectionMatrix().invert();
        // Pixels are turned into normalised coordinates, with y flipped because pixels count down
        // from the top. The target's centre gives (0, 0).
        float ndcX = (float) (screenX / width * 2 - 1);
        float ndcY = (float) (1 - screenY / height * 2);
        // In clip space -1 is the near plane and 1 the far one, so the ray starts on the near
        // plane.
        Vector3f near = inverse.transformProject(new Vector3f(ndcX, ndcY, -1F));
        Vector3f far = inverse.transformProject(new Vector3f(ndcX, ndcY, 1F));
        return new Vector3f[] {near, far.sub(near).normalize()};
    }

    /** A world point in target pixels from the top left, with its clip-space depth as z. */
    public Vector3f project(double worldX, double worldY, double worldZ) {
        Vector4f clip = viewProjectionMatrix().transform(
                new Vector4f((float) (worldX - x), (float) (worldY - y), (float) (worldZ - z), 1F));
        // Dividing by w matters only in street mode; an orthographic w is 1.
        return new Vector3f((clip.x / clip.w + 1F) * 0.5F * width, (1F - clip.y / clip.w) * 0.5F * height, clip.z / clip.w);
    }

    private boolean street() {
        return mode.equals("street");
    }

    /** The distance, in pixels, at which the view rectangle's height spans the field of view. */
    private float focalPixels() {
        // For example, viewHeight 600 and fieldOfView 90 give 300 / tan 45° = 300 pixels.
        return (float) (viewHeight * 0.5 / Math.tan(Math.toRadians(fieldOfView) * 0.5));
    }

    private float eyeDistance() {
        // In street mode one block at the focus spans pixelsPerBlock pixels.
        return street() ? (float) (focalPixels() / pixelsPerBlock) : ORTHOGRAPHIC_EYE;
    }

    /** The projection whose clip space covers the target's pixel rectangle (left, top, w, h). */
    private Matrix4f projection(double left, double top, double w, double h) {
        double focusX = viewX + viewWidth * 0.5;
        double focusY = viewY + viewHeight * 0.5;
        // The edges are in pixels from the focus, with y pointing up. For the view rectangle, l is
        // -viewWidth / 2.
        float l = (float) (left - focusX);
        float r = (float) (left + w - focusX);
        float t = (float) (focusY - top);
        float b = (float) (focusY - top - h);
        if (street()) {
            float near = (float) (0.05 * unit);
            // Scale maps pixel edges onto the near plane, so a pixel at focalPixels spans one
            // pixel.
            float scale = near / focalPixels();
            return new Matrix4f().setFrustum(l * scale, r * scale, b * scale, t * scale, near, (float) (2000 * unit));
        }
        float across = (float) pixelsPerBlock;
        // Matching the planar footprint stretches the tilted, foreshortened ground back to its
        // top-down depth.
        float down = matchPlanarFootprint ? (float) (pixelsPerBlock / Math.max(0.25, Math.cos(angle))) : across;
        // Depth runs from 0 to twice the eye distance, which puts the focus mid-range: terrain up
        // to 16384 blocks either side of it stays in view.
        return new Matrix4f().setOrtho(l / across, r / across, b / down, t / down, 0F, 2 * ORTHOGRAPHIC_EYE);
    }
}

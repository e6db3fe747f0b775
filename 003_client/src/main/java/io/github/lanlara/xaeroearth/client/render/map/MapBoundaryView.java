/*
 * Computes the boundary shader's uniform values from the camera and terrain surface: inverse
 * view-projection matrix, surface origin relative to the camera, grid size, edge feather width,
 * aspect ratio and a ray slope from the eye offset.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public record MapBoundaryView(
        Matrix4f inverse,
        float x,
        float z,
        float step,
        int fieldRow,
        int width,
        int height,
        float feather,
        float aspect,
        float cameraY,
        float slopeX,
        float slopeZ
) {
    public static MapBoundaryView of(MapCamera camera, NativeTerrainScene.Surface surface, Matrix4f projection) {
        double scale = Math.max(0.1, camera.pixelsPerBlock());
        // Feather is 44 / sqrt(pixels per block) clamped to 28..64, with scale floored at 0.1: 1
        // gives 44, 4 gives 22 and then 28.
        float feather = (float) Math.max(28, Math.min(64, 44 / Math.sqrt(scale)));
        Vector3f eye = camera.eyeOffset();
        float horizontal = (float) Math.hypot(eye.x, eye.z);
        // Eye offset (3, 1, 4): horizontal 5, divisor max(1, 2.5) = 2.5, slopes 1.2 and 1.6; a
        // divisor near zero gives zero slopes.
        float divisor = Math.max(eye.y, horizontal * 0.5F);
        float inverseY = divisor <= 0.0001F ? 0.0F : 1.0F / divisor;
        return new MapBoundaryView(
                projection.mul(camera.viewMatrix()).invert(),
                (float) (surface.x() - camera.x()),
                (float) (surface.z() - camera.z()),
                surface.step(),
                surface.boundaryRow(),
                surface.width(),
                surface.depth(),
                feather,
                (float) camera.width() / camera.height(),
                (float) camera.y(),
                eye.x * inverseY,
                eye.z * inverseY
        );
    }
}

/*
 * Checks that MapCamera's projection, its picking ray and its matrices agree in both the top and
 * street modes. A point projected to a pixel must lie on the ray cast back through that pixel, and
 * the focus must land at the centre of the viewport the camera was given.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class MapCameraTest {
    @Test
    void rayThroughAProjectedPointMeetsItAndTheFocusSitsAtTheViewCentre() {
        for (String mode : new String[] {"top", "street"}) {
            MapCamera camera = new MapCamera(100, 64, -50, 2, 0.4, 0.6, mode, 800, 600, 1, 70, 400, 300, 250, 100, 0.3, true, false);
            Vector3f pixel = camera.project(110, 70, -45);
            Vector3f[] ray = camera.ray(pixel.x, pixel.y);
            Vector3f toPoint = new Vector3f(10, 6, 5).sub(ray[0]);
            // The ray's origin is taken relative to the focus, since (110, 70, -45) minus (100,
            // 64, -50) is (10, 6, 5). A cross product near zero puts the point on the ray's line,
            // and the positive dot product puts it ahead of the origin rather than behind it.
            assertEquals(0, toPoint.cross(ray[1], new Vector3f()).length(), 0.05, mode);
            assertTrue(toPoint.dot(ray[1]) > 0, mode);
            Vector3f focus = camera.project(100, 64, -50);
            // 450 and 250 are 250 + 400 / 2 and 100 + 300 / 2, taken from the constructor's
            // arguments.
            assertEquals(450, focus.x, 1e-2, mode);
            assertEquals(250, focus.y, 1e-2, mode);
            // The view's origin, carried through both matrices, lands at normalized (0, 0).
            Vector3f inView = camera.viewportProjectionMatrix().mul(camera.viewMatrix()).transformProject(new Vector3f());
            assertEquals(0, inView.x, 1e-4, mode);
            assertEquals(0, inView.y, 1e-4, mode);
        }
    }
}

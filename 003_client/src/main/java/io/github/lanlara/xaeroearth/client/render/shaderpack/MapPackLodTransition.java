package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;

import org.joml.Matrix4f;

/** Per-frame LOD transition state: the view parameters plus the colour, height
 *  and coverage textures. */
public record MapPackLodTransition<T>(MapPackLodTransition.View view, T color, T height, T coverage) {
    public record View(Matrix4f inverse, float originX, float originZ, float step, float brightness,
                       float coverageX, float coverageZ, float width, float cameraY, float depthScale,
                       float depthBias, float packedHeight) {
        /** Uniform state for a pass which has no grid to reconstruct. */
        static final View DISABLED = new View(new Matrix4f(), 0f, 0f, 1f, 1f,
                0f, 0f, 0f, 0f, 2f, -1f, 0f);

        /** Packs the inverse view-projection together with the surface, coverage
         *  and depth-mapping parameters. */
        public static View of(MapCamera camera, NativeTerrainScene.Surface surface, int chunkX, int chunkZ,
                              float brightness, Matrix4f projection, boolean nearZeroDepth,
                              boolean packedHeight) {
            // Origin and coverage are stored relative to the camera so float precision holds at
            // large coordinates.
            return new View(new Matrix4f(projection).mul(camera.viewMatrix()).invert(),
                    (float) (surface.x() - camera.x()),
                    (float) (surface.z() - camera.z()),
                    surface.step(), brightness,
                    (float) (camera.x() - chunkX * 16L),
                    (float) (camera.z() - chunkZ * 16L),
                    // Screen-space width, clamped to 2..4.
                    (float) Math.max(2.0, Math.min(4.0,
                            6.0 / camera.pixelsPerBlock())),
                    (float) camera.y(),
                    // Depth scale and bias for a [0,1] or [-1,1] clip depth range.
                    nearZeroDepth ? 1f : 2f,
                    nearZeroDepth ? 0f : -1f,
                    packedHeight ? 1f : 0f);
        }
    }
}

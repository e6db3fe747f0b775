/*
 * Packs the FogView values: width over height with height clamped to at least 1, cave as 1 or 0,
 * and far.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

public record MapFogView(float aspect, float cave, float far) {
    public static MapFogView of(MapCamera camera, boolean cave, float far) {
        return new MapFogView((float) camera.width() / Math.max(1, camera.height()), cave ? 1 : 0, far);
    }
}

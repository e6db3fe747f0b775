package io.github.lanlara.xaeroearth.api.client;

import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import xaero.map.gui.GuiMap;

/** Between the world map screen's points (in its GUI units) and the world, while Earth draws the map in 3D. */
public final class EarthMapProjection {
    public record Point(double x, double y) {
    }

    /** The terrain under the screen point, or null where none is known or the map is not drawn in 3D. */
    public static Vec3 pick(GuiMap map, double x, double y) {
        return NativeMapTerrain.shows(map) ? NativeMapTerrain.pickKnown(x, y) : null;
    }

    /** Where the world point shows on the screen, or null when it is outside the view's depth or the map is not drawn in 3D. */
    public static Point worldMap(GuiMap map, double x, double y, double z) {
        if (!NativeMapTerrain.shows(map)) return null;
        Vector3f pixel = NativeMapTerrain.camera().project(x, y, z);
        double scale = NativeMapTerrain.guiScale();
        // A non-finite x or a depth outside [-1, 1] gives null; the pixel position is divided by
        // the GUI scale to give GUI units.
        return Float.isFinite(pixel.x) && Math.abs(pixel.z) <= 1 ? new Point(pixel.x / scale, pixel.y / scale) : null;
    }

    private EarthMapProjection() {
    }
}

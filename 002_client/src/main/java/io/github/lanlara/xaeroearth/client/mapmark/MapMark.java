/*
 * Immutable annotation value holding an id, a kind, a copied list of world points, text and a
 * tint. The canonical constructor rejects marks whose point count does not fit the kind, whose
 * text exceeds TEXT_LIMIT, that exceed POINT_LIMIT points, or that have non-finite or out-of-range
 * coordinates, so every constructed instance has passed these checks.
 */
package io.github.lanlara.xaeroearth.client.mapmark;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record MapMark(UUID id, Kind kind, List<Vec3> points, String text, int tint) {
    public enum Kind {LINE, AREA, NOTE, WAYPOINT, MEASURE, WAYSTONE, CLAIM, ADDON_SURFACE}

    public static final int POINT_LIMIT = 128;
    public static final int TEXT_LIMIT = 96;

    /**
     * The tint defaults to 0.
     */
    public MapMark(UUID id, Kind kind, List<Vec3> points, String text) {
        this(id, kind, points, text, 0);
    }

    /**
     * Copies points first, so later changes to the caller's list do not reach the mark; a null
     * list or a null element fails at this copy.
     */
    public MapMark {
        points = List.copyOf(points);
        var countValid = switch (kind) {
            case LINE -> points.size() >= 2;
            case AREA -> points.size() >= 3;
            case NOTE, WAYPOINT, WAYSTONE -> points.size() == 1;
            case MEASURE -> points.size() == 2;
            case CLAIM -> points.size() == 4;
            case ADDON_SURFACE -> points.size() == 3;
        };
        if (id == null || text == null || text.length() > TEXT_LIMIT
                || !countValid || points.size() > POINT_LIMIT) {
            throw new IllegalArgumentException("Invalid map mark");
        }
        for (var point : points) {
            // Limits horizontal coordinates to a magnitude of 30,000,002 and height to 65,536.
            if (!Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)
                    || Math.abs(point.x) > 30_000_002D || Math.abs(point.z) > 30_000_002D
                    || Math.abs(point.y) > 65_536D) {
                throw new IllegalArgumentException("Invalid map mark coordinate");
            }
        }
    }
}

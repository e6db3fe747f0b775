/*
 * Immutable map mark that validates itself on construction. The compact constructor copies the
 * points and checks the point count for each kind. It rejects text over 96 characters, more than
 * 128 points, and coordinates that are non-finite or outside the allowed range. The four-argument
 * constructor sets tint to 0.
 */
package io.github.lanlara.xaeroearth.client.mapmark;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record MapMark(UUID id, Kind kind, List<Vec3> points, String text, int tint) {
    public enum Kind { LINE, AREA, NOTE, WAYPOINT, MEASURE, WAYSTONE, CLAIM, ADDON_SURFACE }
    public static final int POINT_LIMIT = 128;
    public static final int TEXT_LIMIT = 96;

    public MapMark(UUID id, Kind kind, List<Vec3> points, String text) {
        this(id, kind, points, text, 0);
    }

    public MapMark {
        // Copying isolates the mark from later changes to a draft's list; List.copyOf also rejects
        // null points.
        points = List.copyOf(points);
        boolean countValid = switch (kind) {
            case LINE -> points.size() >= 2;
            case AREA -> points.size() >= 3;
            case NOTE, WAYPOINT, WAYSTONE -> points.size() == 1;
            case MEASURE -> points.size() == 2;
            case CLAIM -> points.size() == 4;
            case ADDON_SURFACE -> points.size() == 3;
        };
        if (id == null || text == null || text.length() > TEXT_LIMIT || !countValid
                || points.size() > POINT_LIMIT) {
            throw new IllegalArgumentException("Invalid map mark");
        }
        for (Vec3 point : points) {
            // Horizontal |x| and |z| may reach 30,000,002 and |y| may reach 65,536; NaN and
            // infinities fail.
            if (!Double.isFinite(point.f_82479_) || !Double.isFinite(point.f_82480_) || !Double.isFinite(point.f_82481_)
                    || Math.abs(point.f_82479_) > 30_000_002
                    || Math.abs(point.f_82481_) > 30_000_002 || Math.abs(point.f_82480_) > 65_536) {
                throw new IllegalArgumentException("Invalid map mark coordinate");
            }
        }
    }
}

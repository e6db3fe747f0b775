/*
 * Turns the current drawing shapes into triangles draped over map terrain, and keeps a highlight
 * field built from the drawing's area shapes. project derives view bounds from the visible
 * surface, or from the camera when no surface is visible. It re-reads the drawing snapshot at most
 * every 75 ms or on a scope change, and returns the cached mesh when neither the view key nor the
 * shapes changed. Otherwise a fresh Builder clips each line and ellipse to the bounds, splits it
 * at terrain grid lines and emits one MapMark per triangle, up to a per-view cap. project,
 * highlights and clear share the mesh, key, shape list and highlight field.
 */
package io.github.lanlara.xaeroearth.client.integration.xaeroplus;

import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.MapTerrainHit;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.render.map.MapHighlightField;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class DrapedDrawings {
    /**
     * Counts MapMarks, one per triangle; once the cap is reached, every further line, ellipse
     * chord and triangle is skipped.
     */
    private static final int TRIANGLES_PER_VIEW = 40_000;
    private static final UUID EXTERNAL = new UUID(0L, 1L);
    private record Bounds(double minX, double minZ, double maxX, double maxZ) {
        boolean overlaps(double minimumX, double minimumZ, double maximumX, double maximumZ) {
            return minimumX < maxX && maximumX > minX && minimumZ < maxZ && maximumZ > minZ;
        }
    }
    private record Key(MapScope scope, Bounds bounds,
                       long revision, long coverage, int step) {}
    private List<DrawingSnapshot.Shape> shapes = List.of();
    private List<MapMark> mesh = List.of();
    private List<MapHighlightField.Area> areas = List.of();
    private MapHighlightField highlights;
    private Key key;
    private long lastRead;

    public List<MapMark> project(MapScope scope,
                          MapCamera camera,
                          XaeroMapBridge bridge, NativeTerrainScene scene) {
        if (scope == null || camera == null) {
            clear();
            return List.of();
        }
        var surface = scene.visibleSurface();
        var time = System.nanoTime();
        // Without a visible surface, the bounds are a 544-block square snapped to a 32-block grid
        // around the camera: camera x 100 snaps to 96, which gives x from -160 to 384.
        var bounds = surface == null
                ? new Bounds(Math.floor(camera.x() / 32.0) * 32.0 - 256.0,
                        Math.floor(camera.z() / 32.0) * 32.0 - 256.0,
                        Math.floor(camera.x() / 32.0) * 32.0 + 288.0,
                        Math.floor(camera.z() / 32.0) * 32.0 + 288.0)
                : new Bounds(surface.x(), surface.z(),
                        surface.x() + (long) surface.step() * surface.width(),
                        surface.z() + (long) surface.step() * surface.depth());
        // Grid spacing used to split lines: the surface step clamped to 1..16, or 1 when no
        // surface is shown.
        var step = surface == null ? 1 : Math.max(1, Math.min(16, surface.step()));
        var next = new Key(scope, bounds, surface == null ? -1L : surface.revision(),
                scene.coverageRevision(), step);
        var current = shapes;
        // A null key means nothing has been read since the last clear, so the snapshot is fetched
        // in that case too.
        if (key == null || !key.scope.equals(scope) || time - lastRead >= 75_000_000L) {
            current = DrawingSnapshot.current(bridge.addonDimension());
            lastRead = time;
            var highlighted = new ArrayList<MapHighlightField.Area>();
            for (var shape : current) {
                if (shape instanceof DrawingSnapshot.Area area) {
                    // Area coordinates arrive in blocks and are floor-divided into chunk
                    // coordinates, so block -1 maps to chunk -1, not 0.
                    highlighted.add(new MapHighlightField.Area(
                            Math.floorDiv(area.x(), 16), Math.floorDiv(area.z(), 16), area.argb()));
                }
            }
            // The field is rebuilt only when the area list changes, so an unchanged drawing keeps
            // the same MapHighlightField instance.
            if (!areas.equals(highlighted)) {
                areas = List.copyOf(highlighted);
                highlights = MapHighlightField.build(areas);
            }
        }
        // Between reads, current is the previous shapes list, so only a changed view key can force
        // a rebuild.
        if (next.equals(key) && current.equals(shapes)) return mesh;
        shapes = current;
        key = next;
        if (current.isEmpty()) return mesh = List.of();

        var builder = new Builder(bridge, scene, bounds, step);
        for (var shape : current) {
            if (shape instanceof DrawingSnapshot.Line line) {
                builder.line(line.x1(), line.z1(), line.x2(), line.z2(), line.argb(), line.width());
            } else if (shape instanceof DrawingSnapshot.Ellipse ellipse) builder.ellipse(ellipse);
        }
        mesh = List.copyOf(builder.points);
        return mesh;
    }

    /**
     * Nulling the key makes the next project call read the snapshot again.
     */
    public void clear() {
        key = null;
        shapes = List.of();
        mesh = List.of();
        lastRead = 0L;
        areas = List.of();
        highlights = null;
    }

    public MapHighlightField highlights() {
        return highlights;
    }

    private record Builder(XaeroMapBridge bridge,
                           NativeTerrainScene scene, Bounds bounds,
                           int step,
                           List<MapMark> points, Long2DoubleOpenHashMap ground) {
        Builder(XaeroMapBridge bridge, NativeTerrainScene scene, Bounds bounds, int step) {
            this(bridge, scene, bounds, step, new ArrayList<>(), new Long2DoubleOpenHashMap());
        }

        /**
         * Returns null when the terrain height cannot be sampled, and tri then drops every
         * triangle that uses this vertex. Where the scene has detail at the sampled block, the
         * height comes from the bridge and is cached per block for this builder.
         */
        private Vec3 vertex(double x, double z, double sampleX, double sampleZ, double lift) {
            var sampled = MapTerrainHit.surfaceY(bridge, scene, sampleX, sampleZ);
            if (!Double.isFinite(sampled)) return null;
            var sx = (int) Math.floor(sampleX);
            var sz = (int) Math.floor(sampleZ);
            var y = scene.hasDetailAt(sx, sz)
                    ? ground.computeIfAbsent((long) sx << 32 | sz & 0xffff_ffffL,
                    ignored -> bridge.drawingGroundY(sx, sz, sampled))
                    : sampled;
            return new Vec3(x, y + lift, z);
        }

        private void tri(Vec3 first, Vec3 second, Vec3 third, int color) {
            if (first == null || second == null || third == null || points.size() >= TRIANGLES_PER_VIEW) return;
            points.add(new MapMark(EXTERNAL, MapMark.Kind.ADDON_SURFACE,
                    List.of(first, second, third), "", color));
        }

        private void line(double x1, double z1, double x2, double z2, int argb, float width) {
            if (argb >>> 24 == 0 || points.size() >= TRIANGLES_PER_VIEW) return;
            var deltaX = x2 - x1;
            var deltaZ = z2 - z1;
            var length = Math.hypot(deltaX, deltaZ);
            if (length < 1e-4) return;
            var range = new double[]{0.0, 1.0};
            // Liang–Barsky clipping against the four bound edges leaves range as the visible
            // fraction of the segment; a line that lies wholly outside is dropped.
            if (!clip(-deltaX, x1 - bounds.minX(), range)
                    || !clip(deltaX, bounds.maxX() - x1, range)
                    || !clip(-deltaZ, z1 - bounds.minZ(), range)
                    || !clip(deltaZ, bounds.maxZ() - z1, range)) return;
            var clippedStart = range[0];
            var clippedEnd = range[1];
            // The 0.15-block floor on the half-width keeps thin lines visible; the offset is the
            // line's unit normal scaled by that half-width.
            var half = Math.max(0.15, width * 0.5);
            var offsetX = -deltaZ / length * half;
            var offsetZ = deltaX / length * half;
            Vec3 lastBack = null;
            Vec3 lastFront = null;
            var guard = 0;
            // Each pass emits one quad covering the part of the line inside one grid cell, so the
            // ribbon follows the terrain height cell by cell. The 4096-pass guard and the triangle
            // cap bound the work.
            while (guard++ < 4_096 && clippedStart < clippedEnd - 1e-10
                    && points.size() < TRIANGLES_PER_VIEW) {
                // Probes a tiny step past the start so that a start lying exactly on a cell edge
                // counts toward the cell being entered.
                var sample = Math.min(clippedEnd, clippedStart + 1e-5 / length);
                var cellX = (int) Math.floor(x1 + deltaX * sample);
                var cellZ = (int) Math.floor(z1 + deltaZ * sample);
                // Detailed terrain is split per block, and elsewhere per surface step.
                var spacing = scene.hasDetailAt(cellX, cellZ) ? 1 : step;
                var next = Math.min(clippedEnd, Math.min(
                        nextEdge(x1, deltaX, clippedStart, spacing),
                        nextEdge(z1, deltaZ, clippedStart, spacing)));
                var sourceX0 = x1 + deltaX * clippedStart;
                var sourceZ0 = z1 + deltaZ * clippedStart;
                var sourceX1 = x1 + deltaX * next;
                var sourceZ1 = z1 + deltaZ * next;
                // Heights are sampled 0.1% inside each piece so that they come from the piece's
                // own cell rather than from the shared edge.
                var sampleX0 = sourceX0 + (sourceX1 - sourceX0) * 0.001;
                var sampleZ0 = sourceZ0 + (sourceZ1 - sourceZ0) * 0.001;
                var sampleX1 = sourceX1 - (sourceX1 - sourceX0) * 0.001;
                var sampleZ1 = sourceZ1 - (sourceZ1 - sourceZ0) * 0.001;
                var a = vertex(sourceX0 + offsetX, sourceZ0 + offsetZ,
                        sampleX0, sampleZ0, 0.12);
                var b = vertex(sourceX0 - offsetX, sourceZ0 - offsetZ,
                        sampleX0, sampleZ0, 0.12);
                var c = vertex(sourceX1 - offsetX, sourceZ1 - offsetZ,
                        sampleX1, sampleZ1, 0.12);
                var d = vertex(sourceX1 + offsetX, sourceZ1 + offsetZ,
                        sampleX1, sampleZ1, 0.12);
                // Both vertices at one end share one sample point, so checking a and c covers b
                // and d too; a gap breaks the strip so that no stitch spans it.
                if (a == null || c == null) {
                    lastBack = null;
                    lastFront = null;
                } else {
                    tri(a, b, c, argb);
                    tri(a, c, d, argb);
                    // This quad's start edge lies at the same x and z as the previous quad's end
                    // edge, so they can differ only in height; the two extra triangles close that
                    // step between cells.
                    if (lastBack != null && Math.abs(lastBack.f_82480_ - a.f_82480_) > 1e-3) {
                        tri(lastBack, lastFront, b, argb);
                        tri(lastBack, b, a, argb);
                    }
                    lastBack = d;
                    lastFront = c;
                }
                clippedStart = next;
            }
        }

        /**
         * Returns the fraction along the segment at which the coordinate next crosses a multiple
         * of step in the direction of travel, or infinity on an axis the segment does not move
         * along. Example: start 0, delta 10 and fraction 0.25 put the position at 2.5; with step 4
         * the next boundary is 4, at fraction 0.4. The 1e-9 nudge makes a position already on a
         * boundary advance to the following one.
         */
        private static double nextEdge(double start, double delta, double fraction, int step) {
            if (Math.abs(delta) < 1e-9) return Double.POSITIVE_INFINITY;
            var cell = (start + delta * fraction) / step;
            var boundary = delta > 0
                    ? Math.floor(cell + 1e-9) + 1.0
                    : Math.ceil(cell - 1e-9) - 1.0;
            return (boundary * step - start) / delta;
        }

        private void ellipse(DrawingSnapshot.Ellipse ellipse) {
            if (!bounds.overlaps((double) ellipse.x() - ellipse.rx(), (double) ellipse.z() - ellipse.rz(),
                    (double) ellipse.x() + ellipse.rx(), (double) ellipse.z() + ellipse.rz())) return;
            var radius = Math.max(ellipse.rx(), ellipse.rz());
            // The chord count grows with half the circumference divided by the step and is clamped
            // to 16..512: radius 100 gives 314 chords at step 1 and 78 at step 4.
            var segments = Math.max(16, Math.min(512, (int) (Math.PI * radius / step)));
            double startX = (double) ellipse.x() + ellipse.rx();
            double startZ = ellipse.z();
            double previousX = startX;
            double previousZ = startZ;
            for (var i = 1; i <= segments && points.size() < TRIANGLES_PER_VIEW; i++) {
                var angle = i * (Math.PI * 2.0 / segments);
                var nextX = ellipse.x() + Math.cos(angle) * ellipse.rx();
                var nextZ = ellipse.z() + Math.sin(angle) * ellipse.rz();
                // Each chord is drawn as its own line, so it is clipped, split and capped on its
                // own.
                line(previousX, previousZ, nextX, nextZ, ellipse.argb(), ellipse.width());
                previousX = nextX;
                previousZ = nextZ;
            }
        }

        private static boolean clip(double difference, double distance, double[] range) {
            // A segment parallel to this edge is kept only if it already lies on the inner side.
            if (difference == 0.0) return distance >= 0.0;
            var fraction = distance / difference;
            // A negative difference means the line enters across this edge, so the fraction raises
            // the start; otherwise it lowers the end.
            if (difference < 0.0) range[0] = Math.max(range[0], fraction);
            else range[1] = Math.min(range[1], fraction);
            return range[0] <= range[1];
        }
    }
}

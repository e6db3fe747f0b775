/*
 * Turns the current drawing snapshot into terrain-draped triangle marks for the visible map area,
 * and keeps a chunk highlight field alongside them. project picks a bounds window from the scene's
 * visible surface, or from a square around the camera when there is none. It rereads
 * DrawingSnapshot at most every 75 ms or on a scope change, and rebuilds the highlight field only
 * when the area list changes. The mesh is rebuilt only when the cache key or the shape list
 * differs. Builder clips each line, splits it at grid edges, samples ground height per vertex and
 * emits quad triangles until the cap is reached.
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
     * Cap on emitted marks per projection; every triangle is one MapMark, so line, ellipse and tri
     * all stop adding once points reaches this size.
     */
    private static final int TRIANGLES_PER_VIEW = 40_000;
    /**
     * Fixed id given to every emitted mark.
     */
    private static final UUID EXTERNAL = new UUID(0, 1);

    private List<DrawingSnapshot.Shape> shapes = List.of();
    private List<MapMark> mesh = List.of();
    private List<MapHighlightField.Area> areas = List.of();
    private MapHighlightField highlights;
    private Key key;
    /**
     * System.nanoTime of the last snapshot read; clear resets it to 0 and nulls the key, so the
     * next project rereads.
     */
    private long lastRead;

    public List<MapMark> project(MapScope scope, MapCamera camera, XaeroMapBridge bridge, NativeTerrainScene scene) {
        if (scope == null || camera == null) {
            clear();
            return List.of();
        }
        NativeTerrainScene.Surface visible = scene.visibleSurface();
        long now = System.nanoTime();
        // Without a visible surface the window is a 544-block square around the camera's 32-block
        // cell, e.g. camera x 100 gives cell 96 and an x range of -160 to 384. With a surface it
        // spans step times width and depth from the surface origin, computed in long so the
        // product cannot overflow int.
        Bounds bounds = visible == null
                ? new Bounds(Math.floor(camera.x() / 32.0) * 32.0 - 256.0,
                Math.floor(camera.z() / 32.0) * 32.0 - 256.0,
                Math.floor(camera.x() / 32.0) * 32.0 + 288.0,
                Math.floor(camera.z() / 32.0) * 32.0 + 288.0)
                : new Bounds(visible.x(), visible.z(),
                visible.x() + (long) visible.step() * visible.width(),
                visible.z() + (long) visible.step() * visible.depth());
        // Grid spacing in blocks for columns without detail, clamped to 1..16, and 1 when there is
        // no surface.
        int step = visible == null ? 1
                : Math.max(1, Math.min(16, visible.step()));
        // Mesh cache key: a change in scope, window, surface revision, coverage revision or step
        // forces a rebuild even if the shapes are equal.
        Key wanted = new Key(scope, bounds,
                visible == null ? -1 : visible.revision(), scene.coverageRevision(), step);
        List<DrawingSnapshot.Shape> source = shapes;
        // Reread the snapshot on first use, on a scope change, or once 75 ms (75,000,000 ns) have
        // passed; otherwise reuse the last shapes.
        if (key == null || !key.scope.equals(scope) || now - lastRead >= 75_000_000L) {
            source = DrawingSnapshot.current(bridge.addonDimension());
            lastRead = now;
            var mapped = new java.util.ArrayList<MapHighlightField.Area>();
            for (DrawingSnapshot.Shape item : source) if (item instanceof DrawingSnapshot.Area area)
                mapped.add(new MapHighlightField.Area(Math.floorDiv(area.x(), 16), Math.floorDiv(area.z(), 16), area.argb()));
            // The field is rebuilt only if the converted list differs, so an equal reread keeps
            // the same highlights object.
            if (!areas.equals(mapped)) {
                areas = List.copyOf(mapped);
                highlights = MapHighlightField.build(areas);
            }
        }
        // Shapes compare by record equality, so an unchanged reread under the same key returns the
        // cached mesh.
        if (wanted.equals(key) && source.equals(shapes)) return mesh;
        shapes = source;
        key = wanted;
        // Key and shapes are stored before returning, so an empty result is reused until something
        // changes.
        if (source.isEmpty()) return mesh = List.of();

        Builder builder = new Builder(bridge, scene, bounds, step);
        for (DrawingSnapshot.Shape shape : source) {
            if (shape instanceof DrawingSnapshot.Line line) {
                builder.line(line.x1(), line.z1(), line.x2(), line.z2(), line.argb(), line.width());
            } else if (shape instanceof DrawingSnapshot.Ellipse ellipse) {
                builder.ellipse(ellipse);
            }
        }
        // Only lines and ellipses are meshed; Area shapes feed the highlight field and nothing
        // else.
        return mesh = List.copyOf(builder.points);
    }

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

    /**
     * Holds one rebuild's output list and a ground-height cache keyed by packed block column; a
     * new Builder is made for each rebuild.
     */
    private record Builder(XaeroMapBridge bridge, NativeTerrainScene scene, Bounds bounds, int step,
                           List<MapMark> points, Long2DoubleOpenHashMap ground) {
        Builder(XaeroMapBridge bridge, NativeTerrainScene scene, Bounds bounds, int step) {
            this(bridge, scene, bounds, step, new ArrayList<>(), new Long2DoubleOpenHashMap());
        }

        /**
         * Height comes from (sampleX, sampleZ) but the vertex sits at (x, z), so both side offsets
         * share the centre line's height. A non-finite height returns null, which drops the
         * triangles that use it. In detailed columns the rendered top is replaced by
         * bridge.drawingGroundY.
         */
        private Vec3 vertex(double x, double z, double sampleX, double sampleZ, double lift) {
            double y = MapTerrainHit.surfaceY(bridge, scene, sampleX, sampleZ);
            if (!Double.isFinite(y)) return null;
            int bx = (int) Math.floor(sampleX);
            int bz = (int) Math.floor(sampleZ);
            if (scene.hasDetailAt(bx, bz)) {
                double renderedTop = y;
                // Ground heights are cached per block column.
                long key = ((long) bx << 32) | (bz & 0xFFFF_FFFFL);
                y = ground.computeIfAbsent(key, column -> bridge.drawingGroundY(bx, bz, renderedTop));
            }
            return new Vec3(x, y + lift, z);
        }

        private void tri(Vec3 a, Vec3 b, Vec3 c, int color) {
            // A null corner drops just this triangle; the size check enforces the cap.
            if (a == null || b == null || c == null || points.size() >= TRIANGLES_PER_VIEW) return;
            points.add(new MapMark(EXTERNAL, MapMark.Kind.ADDON_SURFACE, List.of(a, b, c), "", color));
        }

        /**
         * Draws a ribbon from (x, z) to (bx, bz) as one quad per grid cell crossed; fully
         * transparent colors and segments shorter than 1e-4 are skipped.
         */
        private void line(double x, double z, double bx, double bz, int argb, float width) {
            if ((argb >>> 24) == 0 || points.size() >= TRIANGLES_PER_VIEW) return;
            double dx = bx - x;
            double dz = bz - z;
            double len = Math.hypot(dx, dz);
            if (len < 1.0E-4) return;
            // Liang–Barsky clipping of the parameter range [0, 1] against the four bounds edges;
            // if any edge rejects the segment, nothing is drawn.
            double[] clipped = {0.0, 1.0};
            if (!(clip(-dx, x - bounds.minX(), clipped) && clip(dx, bounds.maxX() - x, clipped)
                    && clip(-dz, z - bounds.minZ(), clipped) && clip(dz, bounds.maxZ() - z, clipped))) return;
            double first = clipped[0];
            double last = clipped[1];
            // Half width is at least 0.15 blocks, and (ox, oz) is the perpendicular offset, e.g. a
            // segment along +x with width 2 gives ox 0, oz 1.
            double halfWidth = Math.max(0.15, width * 0.5);
            double ox = -dz / len * halfWidth;
            double oz = dx / len * halfWidth;
            Vec3 previousLeft = null;
            Vec3 previousRight = null;
            // Walks the clipped range one piece at a time, stopping at last, after 4096 pieces or
            // at the triangle cap.
            for (double t = first, i = 0; i < 4096 && t < last - 1.0E-10 && points.size() < TRIANGLES_PER_VIEW; i++) {
                // Looks just past t so that a t lying exactly on a grid line selects the cell
                // ahead.
                double sample = Math.min(last, t + 1.0E-5 / len);
                int sx = (int) Math.floor(x + dx * sample);
                int sz = (int) Math.floor(z + dz * sample);
                // Detailed blocks are split every block, others every step blocks.
                int spacing = scene.hasDetailAt(sx, sz) ? 1 : step;
                // The piece ends at the nearer of the next x or z grid line, or at last.
                double end = Math.min(last, Math.min(nextEdge(x, dx, t, spacing), nextEdge(z, dz, t, spacing)));
                double x0 = x + dx * t;
                double z0 = z + dz * t;
                double x1 = x + dx * end;
                double z1 = z + dz * end;
                double dx0 = x1 - x0;
                double dz0 = z1 - z0;
                // Heights are sampled 0.1% inside each end so the sample stays in this piece's
                // cell rather than on its boundary.
                double sx0 = x0 + dx0 * 0.001;
                double sz0 = z0 + dz0 * 0.001;
                double sx1 = x1 - dx0 * 0.001;
                double sz1 = z1 - dz0 * 0.001;
                Vec3 a = vertex(x0 + ox, z0 + oz, sx0, sz0, 0.12);
                Vec3 b = vertex(x0 - ox, z0 - oz, sx0, sz0, 0.12);
                Vec3 c = vertex(x1 - ox, z1 - oz, sx1, sz1, 0.12);
                Vec3 d = vertex(x1 + ox, z1 + oz, sx1, sz1, 0.12);
                // b or d may still be null; tri then drops only the triangle that uses it.
                if (a != null && c != null) {
                    tri(a, b, c, argb);
                    tri(a, c, d, argb);
                    // When the height jumps between consecutive pieces, two extra triangles join
                    // the previous far edge to this near edge.
                    if (previousLeft != null && Math.abs(previousLeft.y - a.y) > 1.0E-3) {
                        tri(previousLeft, previousRight, b, argb);
                        tri(previousLeft, b, a, argb);
                    }
                    previousLeft = d;
                    previousRight = c;
                } else {
                    // A missing height breaks the chain, so no bridge is drawn across the gap.
                    previousLeft = null;
                    previousRight = null;
                }
                t = end;
            }
        }

        // Parameter along the segment at which the next grid line of the given spacing is crossed.
        private static double nextEdge(double origin, double delta, double time, int spacing) {
            // A segment that does not move along this axis never crosses its grid lines.
            if (Math.abs(delta) < 1.0E-9) return Double.POSITIVE_INFINITY;
            // Example: origin 3, delta 10, time 0, spacing 4 gives snapped 0.75, cell 1, and
            // result (4 - 3) / 10 = 0.1. The 1e-9 bias skips a grid line the point already sits
            // on.
            double snapped = (origin + delta * time) / spacing;
            double cell = delta > 0.0
                    ? Math.floor(snapped + 1.0E-9) + 1.0
                    : Math.ceil(snapped - 1.0E-9) - 1.0;
            return (cell * spacing - origin) / delta;
        }

        private void ellipse(DrawingSnapshot.Ellipse ellipse) {
            if (!bounds.overlaps((double) ellipse.x() - ellipse.rx(), (double) ellipse.z() - ellipse.rz(),
                    (double) ellipse.x() + ellipse.rx(), (double) ellipse.z() + ellipse.rz())) return;
            // Segment count is about pi times the larger radius over step, clamped to 16..512,
            // e.g. radius 100 at step 4 gives 78.
            int n = Math.max(16, Math.min(512,
                    (int) (Math.PI * Math.max(ellipse.rx(), ellipse.rz()) / step)));
            // Starts at angle 0, and i = n reaches angle 2π, which closes the loop.
            double px = (double) ellipse.x() + ellipse.rx();
            double pz = ellipse.z();
            for (int i = 1; i <= n && points.size() < TRIANGLES_PER_VIEW; i++) {
                double a = i * (Math.PI * 2.0 / n);
                double x = ellipse.x() + Math.cos(a) * ellipse.rx();
                double z = ellipse.z() + Math.sin(a) * ellipse.rz();
                line(px, pz, x, z, ellipse.argb(), ellipse.width());
                px = x;
                pz = z;
            }
        }

        // Narrows the parametric range [range[0], range[1]] against one clipping edge.
        private static boolean clip(double p, double q, double[] range) {
            // An edge parallel to the segment keeps it only if the start is on the inner side of
            // that edge.
            if (p == 0.0) return q >= 0.0;
            double t = q / p;
            // Negative p means the segment enters across this edge, so the lower bound rises;
            // positive p means it leaves, so the upper bound falls.
            if (p < 0.0) {
                range[0] = Math.max(range[0], t);
            } else {
                range[1] = Math.min(range[1], t);
            }
            return range[0] <= range[1];
        }
    }

    private record Key(MapScope scope, Bounds bounds, long surface, long detail, int step) {
    }

    private record Bounds(double minX, double minZ, double maxX, double maxZ) {
        /**
         * Comparisons are strict, so boxes that only touch along an edge do not overlap.
         */
        boolean overlaps(double left, double top, double right, double bottom) {
            return left < maxX && right > minX && top < maxZ && bottom > minZ;
        }
    }
}

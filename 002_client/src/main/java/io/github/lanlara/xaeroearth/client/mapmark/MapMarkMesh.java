/*
 * Turns map marks into one list of triangle vertices and draws the visible ones each frame. update
 * rebuilds the geometry only when it has to: when a different list object is passed, when a
 * zoom-derived width key changes, or, for draped marks, when the scene's surface or coverage
 * revision changes. Lines, measures and areas can be draped onto terrain heights through the
 * bridge and scene. Each mark's vertex range is kept as a span with a world-space box, and those
 * boxes are frustum-culled on every update. write then emits the surviving vertices relative to
 * the camera, so update must run before count and write.
 */
package io.github.lanlara.xaeroearth.client.mapmark;

import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.MapTerrainHit;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;

/** Zoom-aware triangle geometry for map marks. */
public final class MapMarkMesh {
    /**
     * These codes are compared with mark.kind() and are also written out as each vertex's style
     * value, so the renderer sees the same negative numbers.
     */
    private static final int LINE = -10, AREA = -11, FILL = -12, NOTE = -13, WAYPOINT = -14, MEASURE = -15, WAYSTONE = -16;
    private static final double LIFT = 0.28;
    /**
     * A single budget shared by all marks in one rebuild; once it is reached, later marks add no
     * vertices and get no span.
     */
    private static final int MAX_VERTICES = 180_000;
    private record Vertex(Vec3 point, int style, int tint) {}
    /**
     * Holds the half-open vertex range [start, end) of one mark plus the world-space box around
     * those vertices, which is used for culling.
     */
    private record Span(int start, int end, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {}
    private final List<Vertex> vertices = new ArrayList<>();
    private final List<Span> spans = new ArrayList<>();
    private final List<Span> visible = new ArrayList<>();
    /**
     * Compared by identity, so changing the contents of the same list object does not trigger a
     * rebuild on its own.
     */
    private List<MapMark> cached;
    /**
     * The MIN_VALUE sentinels guarantee that the first update never matches the cache.
     */
    private int widthKey = Integer.MIN_VALUE;
    private long cachedSurfaceRevision = Long.MIN_VALUE;
    private long cachedCoverageRevision = Long.MIN_VALUE;
    /**
     * Number of vertices in the visible spans; write emits exactly this many.
     */
    private int count;

    public void update(List<MapMark> marks, MapCamera camera) {
        update(marks, camera, null, null);
    }

    public void update(
            List<MapMark> marks,
            MapCamera camera,
            XaeroMapBridge bridge,
            NativeTerrainScene scene) {
        // Eight steps per doubling of zoom, e.g. 2 pixels per block gives 8 and 0.5 gives -8.
        // Rounding means small zoom changes leave the key unchanged and do not force a rebuild.
        int nextWidth = (int) Math.round(8.0 * Math.log(camera.pixelsPerBlock()) / Math.log(2.0));
        // Terrain revisions only matter when some mark actually drapes, so pins and claims never
        // rebuild because the terrain changed.
        boolean drape = bridge != null && scene != null && hasDrapedMark(marks);
        NativeTerrainScene.Surface surface = drape ? scene.visibleSurface() : null;
        long surfaceRev = surface == null ? -1 : surface.revision();
        long coverageRev = drape ? scene.coverageRevision() : -1;
        if (marks != cached
                || nextWidth != widthKey
                || (drape
                    && (surfaceRev != cachedSurfaceRevision
                        || coverageRev != cachedCoverageRevision))) {
            // Clamped to 1..16; with no surface, strokes split on every block boundary.
            int surfaceStep = surface == null ? 1 : Math.max(1, Math.min(16, surface.step()));
            rebuild(
                    marks,
                    nextWidth,
                    drape ? bridge : null,
                    drape ? scene : null,
                    surfaceStep,
                    surfaceRev,
                    coverageRev);
        }
        // Culling runs on every update, even when the geometry was reused.
        count = 0;
        visible.clear();
        if (spans.isEmpty()) return;
        FrustumIntersection frustum =
                new FrustumIntersection(camera.viewportProjectionMatrix().mul(camera.viewMatrix()));
        for (Span span : spans) {
            // Boxes are shifted by the camera position here, just as write shifts the vertices, so
            // the test and the output use the same camera-relative space.
            if (!frustum.testAab((float) (span.minX - camera.x()), (float) (span.minY - camera.y()), (float) (span.minZ - camera.z()),
                    (float) (span.maxX - camera.x()), (float) (span.maxY - camera.y()), (float) (span.maxZ - camera.z()))) continue;
            visible.add(span);
            count += span.end - span.start;
        }
    }

    private static boolean hasDrapedMark(List<MapMark> marks) {
        if (marks == null || marks.isEmpty()) return false;
        for (MapMark mark : marks) {
            switch (mark.kind()) {
                // Only these kinds call sampleY; notes, waypoints and waystones stay at their own
                // height.
                case LINE, MEASURE, AREA -> { return true; }
                default -> {}
            }
        }
        return false;
    }

    private void rebuild(
            List<MapMark> marks,
            int nextWidth,
            XaeroMapBridge bridge,
            NativeTerrainScene scene,
            int surfaceStep,
            long surfaceRev,
            long coverageRev) {
        cached = marks;
        widthKey = nextWidth;
        cachedSurfaceRevision = surfaceRev;
        cachedCoverageRevision = coverageRev;
        vertices.clear();
        spans.clear();
        // Half width is 1.25 / 2^(key/8), clamped to 0.17..12. For example, key 8 gives 0.625, key
        // 0 gives 1.25, and key -32 gives 20, which is capped at 12.
        double halfWidth = Math.max(0.17, Math.min(12.0, 1.25 / Math.pow(2.0, widthKey / 8.0)));
        // Per-rebuild cache of drawing ground heights keyed by block column.
        Long2DoubleOpenHashMap ground =
                (bridge != null && scene != null) ? new Long2DoubleOpenHashMap() : null;
        // Each mark's vertices are contiguous, so its span is simply the list size before and
        // after the switch.
        for (MapMark mark : marks) {
            int start = vertices.size();
            List<Vec3> points = mark.points();
            switch (mark.kind()) {
                case LINE -> stroke(points, LINE, halfWidth, false, bridge, scene, surfaceStep, ground);
                case MEASURE -> {
                    stroke(points, MEASURE, halfWidth, false, bridge, scene, surfaceStep, ground);
                    // The endpoint markers use the first two points, so a measure needs at least
                    // two.
                    diamond(drapedPoint(points.get(0), bridge, scene, ground), halfWidth, MEASURE);
                    diamond(drapedPoint(points.get(1), bridge, scene, ground), halfWidth, MEASURE);
                }
                case AREA -> {
                    // The fill is emitted before the outline, so in the shared vertex order the
                    // outline comes after the fill.
                    fill(points, bridge, scene, surfaceStep, ground);
                    stroke(points, AREA, halfWidth, true, bridge, scene, surfaceStep, ground);
                }
                case NOTE -> diamond(points.get(0), halfWidth * 2.1, NOTE);
                case WAYPOINT -> diamond(points.get(0), halfWidth * 2.6, WAYPOINT);
                case WAYSTONE -> diamond(points.get(0), halfWidth * 2.2, WAYSTONE);
                case CLAIM -> claim(points, mark.tint(), halfWidth * 0.55);
                // The style is -(20 + alpha byte), e.g. tint 0x80FF0000 gives style -148 and tint
                // 0xFF0000.
                case ADDON_SURFACE -> triangle(
                        points.get(0),
                        points.get(1),
                        points.get(2),
                        -(20 + (mark.tint() >>> 24)),
                        mark.tint() & 0x00FFFFFF);
                default -> {}
            }
            int end = vertices.size();
            // A mark that produced nothing (too few points, a degenerate shape, or an exhausted
            // budget) gets no span.
            if (end == start) continue;
            Vec3 first = vertices.get(start).point;
            double minX = first.x, minY = first.y, minZ = first.z;
            double maxX = first.x, maxY = first.y, maxZ = first.z;
            for (int i = start + 1; i < end; i++) {
                Vec3 p = vertices.get(i).point;
                minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
                maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z);
            }
            spans.add(new Span(start, end, minX, minY, minZ, maxX, maxY, maxZ));
        }
    }

    public int count() { return count; }

    /**
     * Each vertex takes five floats, 20 bytes, so out needs at least count() * 20 bytes free. The
     * style and a 24-bit tint are exact as floats, since every integer up to 2^24 is. The final
     * flip leaves the buffer ready to read.
     */
    public void write(ByteBuffer out, MapCamera camera) {
        for (Span span : visible) {
            for (int i = span.start; i < span.end; i++) {
                Vertex vertex = vertices.get(i);
                Vec3 p = vertex.point;
                out.putFloat((float) (p.x - camera.x())).putFloat((float) (p.y - camera.y())).putFloat((float) (p.z - camera.z()))
                        .putFloat(vertex.style).putFloat(vertex.tint);
            }
        }
        out.flip();
    }

    /**
     * Clearing cached forces the next update to rebuild whatever the width key is.
     */
    public void clear() {
        cached = null;
        cachedSurfaceRevision = Long.MIN_VALUE;
        cachedCoverageRevision = Long.MIN_VALUE;
        vertices.clear();
        spans.clear();
        visible.clear();
        count = 0;
    }

    /**
     * Returns fallbackY when draping is off or the surface height is not finite. The ground map is
     * only touched after the null checks, so a null map passed with no bridge is never read.
     */
    private static double sampleY(double x, double z, double fallbackY, XaeroMapBridge bridge, NativeTerrainScene scene, Long2DoubleOpenHashMap ground) {
        if (bridge == null || scene == null) return fallbackY;
        double y = MapTerrainHit.surfaceY(bridge, scene, x, z);
        if (!Double.isFinite(y)) return fallbackY;
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Detailed columns use the bridge's drawing ground height, cached per column.
        if (scene.hasDetailAt(bx, bz)) {
            double renderedTop = y;
            // bx goes in the high 32 bits and bz in the low 32. Masking bz keeps a negative z from
            // sign-extending over bx.
            long key = ((long) bx << 32) | (bz & 0xFFFFFFFFL);
            // The bridge is queried at most once per detailed column per rebuild, and neighbouring
            // pieces and corners reuse the result.
            y = ground.computeIfAbsent(key, ignored -> bridge.drawingGroundY(bx, bz, renderedTop));
        }
        return y;
    }

    private static Vec3 drapedPoint(Vec3 point, XaeroMapBridge bridge, NativeTerrainScene scene, Long2DoubleOpenHashMap ground) {
        return new Vec3(point.x, sampleY(point.x, point.z, point.y, bridge, scene, ground), point.z);
    }

    /**
     * Returns the parameter, measured from the segment start, at which the coordinate next crosses
     * a multiple of spacing after parameter time. With origin 3.2, delta 4, time 0 and spacing 1
     * it returns (4-3.2)/4 = 0.2; with delta -4 it returns (3-3.2)/-4 = 0.05. The epsilons step
     * past an edge the coordinate already sits on.
     */
    private static double nextEdge(double origin, double delta, double time, int spacing) {
        if (Math.abs(delta) < 1.0E-9) return Double.POSITIVE_INFINITY;
        double snapped = (origin + delta * time) / spacing;
        double cell = delta > 0.0 ? Math.floor(snapped + 1.0E-9) + 1.0 : Math.ceil(snapped - 1.0E-9) - 1.0;
        return (cell * spacing - origin) / delta;
    }

    private void stroke(
            List<Vec3> points,
            int style,
            double width,
            boolean closed,
            XaeroMapBridge bridge,
            NativeTerrainScene scene,
            int surfaceStep,
            Long2DoubleOpenHashMap ground) {
        // Open strokes have one segment fewer than the number of points; closed ones wrap the last
        // point back to the first.
        int segments = closed ? points.size() : points.size() - 1;
        for (int i = 0; i < segments && vertices.size() < MAX_VERTICES; i++) {
            Vec3 p0 = points.get(i);
            Vec3 p1 = points.get((i + 1) % points.size());
            double dx = p1.x - p0.x, dz = p1.z - p0.z;
            double length = Math.hypot(dx, dz);
            // Offsets (ox, oz) are the unit perpendicular in XZ scaled by the width, so a
            // zero-length segment is skipped before that division.
            if (length < 1.0E-5) continue;
            double ox = -dz * width / length, oz = dx * width / length;
            if (bridge != null && scene != null) {
                // Split the segment at grid-cell boundaries so each quad samples
                // a single cell's height.
                int minSpacing = Math.max(1, (int) Math.ceil(length / 512.0));
                double t = 0.0;
                int step = 0;
                Vec3 previousLeft = null;
                Vec3 previousRight = null;
                while (step++ < 2_048
                        && t < 1.0 - 1.0e-10
                        && vertices.size() + 12 <= MAX_VERTICES) {
                    // The probe lies just past t, so the column chosen is the one this piece
                    // enters, not the boundary it starts on.
                    double startProbe = Math.min(1.0, t + 1.0e-5 / length);
                    // Detailed columns split on every block; elsewhere pieces follow the surface
                    // step.
                    int spacing = Math.max(minSpacing, scene.hasDetailAt(
                            (int) Math.floor(p0.x + dx * startProbe),
                            (int) Math.floor(p0.z + dz * startProbe)) ? 1 : surfaceStep);
                    double end = Math.min(1.0,
                            Math.min(
                                    nextEdge(p0.x, dx, t, spacing),
                                    nextEdge(p0.z, dz, t, spacing)));
                    // If no edge lies ahead, advance one spacing so t always moves forward.
                    if (end <= t + 1.0e-10) end = Math.min(1.0, t + spacing / length);
                    double x0 = p0.x + dx * t, z0 = p0.z + dz * t;
                    double x1 = p0.x + dx * end, z1 = p0.z + dz * end;
                    // Sample its planning-grid cell, but keep the vertices on the
                    // original polyline so spacing does not coarsen the marked path.
                    double sx0 = x0 + (x1 - x0) * 0.001, sz0 = z0 + (z1 - z0) * 0.001;
                    double sx1 = x1 - (x1 - x0) * 0.001, sz1 = z1 - (z1 - z0) * 0.001;
                    double y0 = sampleY(sx0, sz0, p0.y + (p1.y - p0.y) * t, bridge, scene, ground) + LIFT;
                    double y1 = sampleY(sx1, sz1, p0.y + (p1.y - p0.y) * end, bridge, scene, ground) + LIFT;
                    Vec3 a = new Vec3(x0 + ox, y0, z0 + oz);
                    Vec3 b = new Vec3(x0 - ox, y0, z0 - oz);
                    Vec3 c = new Vec3(x1 - ox, y1, z1 - oz);
                    Vec3 d = new Vec3(x1 + ox, y1, z1 + oz);
                    triangle(a, b, c, style);
                    triangle(a, c, d, style);
                    // When heights step between pieces, a vertical quad joins the previous end
                    // edge (d, c) to this piece's start edge (a, b) so the ribbon has no gap.
                    if (previousLeft != null && Math.abs(previousLeft.y - a.y) > 0.001) {
                        triangle(previousLeft, previousRight, b, style);
                        triangle(previousLeft, b, a, style);
                    }
                    previousLeft = d;
                    previousRight = c;
                    t = end;
                }
            } else {
                // Without terrain, one flat quad is lifted LIFT above the segment's own endpoints.
                Vec3 a = p0.add(0, LIFT, 0), b = p1.add(0, LIFT, 0);
                Vec3 side = new Vec3(ox, 0, oz);
                Vec3 startLeft = a.add(side), startRight = a.subtract(side);
                Vec3 endLeft = b.add(side), endRight = b.subtract(side);
                triangle(startLeft, startRight, endRight, style);
                triangle(startLeft, endRight, endLeft, style);
            }
        }
        // A diamond at every point caps the joints and ends. Without terrain, drapedPoint keeps
        // each point's own height.
        for (Vec3 point : points) {
            if (vertices.size() + 6 > MAX_VERTICES) break;
            diamond(drapedPoint(point, bridge, scene, ground), width, style);
        }
    }

    private void diamond(Vec3 point, double width, int style) {
        // Diamonds sit 0.305 above their point, higher than the 0.28 stroke lift.
        double y = 0.30500000000000005;
        Vec3 west = point.add(-width, y, 0), east = point.add(width, y, 0);
        Vec3 north = point.add(0, y, -width), south = point.add(0, y, width);
        triangle(west, north, east, style); triangle(west, east, south, style);
    }

    private static double cross(Vec3 a, Vec3 b, Vec3 c) {
        // Twice the signed XZ area of triangle a-b-c; the sign gives the winding and zero means
        // collinear.
        return (b.x - a.x) * (c.z - a.z) - (b.z - a.z) * (c.x - a.x);
    }

    private void fill(List<Vec3> points, XaeroMapBridge bridge, NativeTerrainScene scene, int surfaceStep, Long2DoubleOpenHashMap ground) {
        // The ear clipping removes points from this copy, so the mark's own list is not changed.
        ArrayList<Vec3> pending = new ArrayList<>(points);
        double area = 0;
        Vec3 origin = pending.get(0);
        double minX = origin.x, maxX = origin.x, minZ = origin.z, maxZ = origin.z;
        for (int i = 1; i < pending.size(); i++) {
            Vec3 p = pending.get(i);
            minX = Math.min(minX, p.x); maxX = Math.max(maxX, p.x);
            minZ = Math.min(minZ, p.z); maxZ = Math.max(maxZ, p.z);
            // A fan sum from the first point gives twice the signed polygon area. Fewer than three
            // points leaves it at 0, so the fill is skipped.
            if (i + 1 < pending.size()) area += cross(origin, p, pending.get(i + 1));
        }
        if (Math.abs(area) < 1e-4) return;
        // Reversing makes the winding positive, which the convexity test below depends on.
        if (area < 0) Collections.reverse(pending);
        // Maximum edge length for draped subdivision grows with the fill's
        // bounding box and is never finer than the surface step.
        double boxArea = Math.max(1.0, (maxX - minX) * (maxZ - minZ));
        // For a 100x100 box, sqrt(10000/1024) = 3.125; with surface step 4 the result is 4.
        double maxEdge = Math.max(2.0,
                Math.max(surfaceStep, Math.min(12.0, Math.sqrt(boxArea / 1024.0))));
        int start = vertices.size();
        while (pending.size() > 2) {
            boolean removed = false;
            int size = pending.size();
            for (int i = 0; i < size; i++) {
                int tip = (i + 1) % size;
                int end = (i + 2) % size;
                Vec3 a = pending.get(i), b = pending.get(tip), c = pending.get(end);
                // Only corners that turn with the positive winding can be ears.
                if (cross(a, b, c) < 1e-6) continue;
                boolean inside = false;
                for (int j = 0; !inside && j < size; j++) {
                    if (j != i && j != tip && j != end) {
                        Vec3 point = pending.get(j);
                        // A remaining point inside or on the candidate triangle disqualifies it.
                        inside = cross(a, b, point) >= -1e-6
                                && cross(b, c, point) >= -1e-6
                                && cross(c, a, point) >= -1e-6;
                    }
                }
                if (!inside) {
                    // The flat fill sits 0.14 above the points and the draped fill 0.154 above the
                    // ground, both below the 0.28 outline.
                    if (bridge != null && scene != null) subdivideFill(a, b, c, maxEdge * maxEdge, 0, bridge, scene, ground);
                    else triangle(a.add(0, 0.14, 0), b.add(0, 0.14, 0), c.add(0, 0.14, 0), FILL);
                    pending.remove(tip); removed = true; break;
                }
            }
            // If no ear is found (for example, with self-intersecting outlines), this fill's
            // partial triangles are removed and the area is left unfilled.
            if (!removed) { vertices.subList(start, vertices.size()).clear(); return; }
        }
    }

    /**
     * Splits the triangle along its longest edge until all edges fit within
     * maxEdgeSqr (or the depth limit is reached), then drapes its corners onto
     * the terrain.
     */
    private void subdivideFill(
            Vec3 a,
            Vec3 b,
            Vec3 c,
            double maxEdgeSqr,
            int depth,
            XaeroMapBridge bridge,
            NativeTerrainScene scene,
            Long2DoubleOpenHashMap ground) {
        if (vertices.size() + 3 > MAX_VERTICES) return;
        double ab = edgeSqr2d(a, b), bc = edgeSqr2d(b, c), ca = edgeSqr2d(c, a);
        double longest = Math.max(ab, Math.max(bc, ca));
        // Depth 8 limits one ear to 256 triangles. Splitting also stops when three more vertices
        // would not fit, so the last triangle is emitted unsplit.
        if (depth < 8 && longest > maxEdgeSqr && vertices.size() + 6 <= MAX_VERTICES) {
            // Each split halves the longest edge, and both halves keep the original winding order.
            if (ab >= bc && ab >= ca) {
                Vec3 mid = a.lerp(b, 0.5);
                subdivideFill(a, mid, c, maxEdgeSqr, depth + 1, bridge, scene, ground);
                subdivideFill(mid, b, c, maxEdgeSqr, depth + 1, bridge, scene, ground);
            } else if (bc >= ab && bc >= ca) {
                Vec3 mid = b.lerp(c, 0.5);
                subdivideFill(a, b, mid, maxEdgeSqr, depth + 1, bridge, scene, ground);
                subdivideFill(a, mid, c, maxEdgeSqr, depth + 1, bridge, scene, ground);
            } else {
                Vec3 mid = c.lerp(a, 0.5);
                subdivideFill(a, b, mid, maxEdgeSqr, depth + 1, bridge, scene, ground);
                subdivideFill(mid, b, c, maxEdgeSqr, depth + 1, bridge, scene, ground);
            }
            return;
        }
        double lift = 0.15400000000000003;
        // Only the final corners are draped; the intermediate midpoints keep their interpolated
        // heights until they become corners.
        Vec3 va = new Vec3(a.x, sampleY(a.x, a.z, a.y, bridge, scene, ground) + lift, a.z);
        Vec3 vb = new Vec3(b.x, sampleY(b.x, b.z, b.y, bridge, scene, ground) + lift, b.z);
        Vec3 vc = new Vec3(c.x, sampleY(c.x, c.z, c.y, bridge, scene, ground) + lift, c.z);
        triangle(va, vb, vc, FILL);
    }

    private static double edgeSqr2d(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /**
     * Triangles without a tint get 0.
     */
    private void triangle(Vec3 a, Vec3 b, Vec3 c, int style) { triangle(a, b, c, style, 0); }
    private void triangle(Vec3 a, Vec3 b, Vec3 c, int style, int tint) {
        vertices.add(new Vertex(a, style, tint));
        vertices.add(new Vertex(b, style, tint));
        vertices.add(new Vertex(c, style, tint));
    }

    /** Flat claim quad tinted by the low 24 bits of style; bits 24-27 select which edges get a border strip. */
    private void claim(List<Vec3> p, int style, double width) {
        // Needs four points, used in order as a quad split along the a-c diagonal.
        Vec3 a = p.get(0).add(0, LIFT, 0), b = p.get(1).add(0, LIFT, 0);
        Vec3 c = p.get(2).add(0, LIFT, 0), d = p.get(3).add(0, LIFT, 0);
        int tint = style & 0x00FFFFFF;
        triangle(a, b, c, -17, tint); triangle(a, c, d, -17, tint);
        for (int i = 0; i < 4; i++) {
            // Bit 24+i selects the edge from point i to point i+1, wrapping round to point 0.
            if ((style & (1 << (24 + i))) == 0) continue;
            Vec3 from = p.get(i).add(0, 0.30500000000000005, 0);
            Vec3 to = p.get((i + 1) % 4).add(0, 0.30500000000000005, 0);
            Vec3 delta = to.subtract(from);
            double length = Math.hypot(delta.x, delta.z);
            // The strip extends to one side of the edge by width, at the diamond height, above the
            // quad.
            Vec3 offset = new Vec3(-delta.z * width / length, 0, delta.x * width / length);
            triangle(from, from.add(offset), to.add(offset), -18, tint);
            triangle(from, to.add(offset), to, -18, tint);
        }
    }
}

/*
 * Turns map marks into one list of coloured triangles for the map view and passes the part inside
 * the view frustum to the renderer. update rebuilds the mesh only when the mark list reference,
 * the zoom-derived width key or, for draped marks, the terrain revisions change, then culls it one
 * mark span at a time. count and write must come after update, because they read the visible spans
 * that update chose. Lines, measures and area outlines follow the terrain through height samples
 * from the bridge and scene, while notes, waypoints, waystones, claims and addon triangles keep
 * their given heights.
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

public final class MapMarkMesh {
    /**
     * Style codes stored in each vertex; claim geometry adds -17 and -18 and addon triangles use
     * -20 and below, so every kind of geometry carries its own number.
     */
    private static final int LINE = -10, AREA = -11, FILL = -12, NOTE = -13, WAYPOINT = -14, MEASURE = -15,
            WAYSTONE = -16;
    /**
     * LIFT raises geometry above its sampled or given height, with small per-kind offsets that
     * stack it in a fixed order: fills lowest, then strokes, then diamonds and claim edges.
     * MAX_VERTICES is the shared budget that stroke, fill and subdivideFill check before they add
     * more.
     */
    private static final double LIFT = 0.28; private static final int MAX_VERTICES = 180_000;
    /**
     * A Span is the half-open range [start, end) of one mark's vertices, plus the world-space box
     * around them that update tests against the frustum.
     */
    private record Vertex(Vec3 point, int style, int tint) {} private record Span(int start, int end, double minX, double minY, double minZ,
                                       double maxX, double maxY, double maxZ) {}
    private final List<Vertex> vertices = new ArrayList<>(); private final List<Span> spans = new ArrayList<>();
    /**
     * The subset of spans that passed the last frustum test; write walks only these.
     */
    private final List<Span> visible = new ArrayList<>();
    /**
     * cached is compared by reference, so a mark list changed in place does not by itself cause a
     * rebuild.
     */
    private List<MapMark> cached; private int widthKey = Integer.MIN_VALUE,
            count;
    /**
     * MIN_VALUE cannot equal a real revision or the -1 stored when not draping, so the first
     * draped update after construction or clear always rebuilds.
     */
    private long cachedSurfaceRevision = Long.MIN_VALUE,
            cachedCoverageRevision = Long.MIN_VALUE;

    /**
     * With no bridge or scene, every mark is built flat at its own heights.
     */
    public void update(List<MapMark> marks, MapCamera camera) {
        update(marks, camera, null, null);
    }

    public void update(List<MapMark> marks, MapCamera camera, XaeroMapBridge bridge, NativeTerrainScene scene) {
        // widthKey is eight times log2 of the zoom, rounded; at 4 pixels per block it is 16, and
        // each doubling of zoom adds 8.
        int nextWidth = (int) Math.round(8 * Math.log(camera.pixelsPerBlock()) / Math.log(2));
        // Terrain sampling is used only if a line, measure or area is present, since only those
        // kinds drape.
        boolean drape = bridge != null && scene != null
                && hasDrapedMark(marks);
        NativeTerrainScene.Surface surface = drape ? scene.visibleSurface()
                : null;
        long surfaceRev = surface == null ? -1L : surface.revision();
        long coverageRev = drape ? scene.coverageRevision() : -1L;
        // The surface step is clamped to 1..16 before it is passed on; without a surface it is 1.
        if (marks != cached || nextWidth != widthKey || drape && (surfaceRev != cachedSurfaceRevision
                || coverageRev != cachedCoverageRevision))
            rebuild(marks, nextWidth, drape ? bridge : null,
                    drape ? scene : null, surface == null ? 1 : Math.max(1, Math.min(16, surface.step())),
                    surfaceRev, coverageRev);
        // Culling runs on every call, even without a rebuild, because the camera may have moved.
        count = 0;
        visible.clear();
        if (spans.isEmpty())
            return;
        // Span boxes are shifted by the camera position, the same offset write applies to the
        // vertices, so the test matches what is drawn.
        FrustumIntersection frustum = new FrustumIntersection(
                camera.viewportProjectionMatrix().mul(camera.viewMatrix()));
        for (Span span : spans) {
            if (!frustum.testAab((float) (span.minX - camera.x()), (float) (span.minY - camera.y()),
                    (float) (span.minZ - camera.z()), (float) (span.maxX - camera.x()),
                    (float) (span.maxY - camera.y()), (float) (span.maxZ - camera.z())))
                continue;
            visible.add(span);
            // count is a number of vertices, three per triangle, summed over the visible spans.
            count += span.end - span.start;
        }
    }

    private static boolean hasDrapedMark(List<MapMark> marks) {
        if (marks == null || marks.isEmpty())
            return false;
        for (MapMark mark : marks) {
            switch (mark.kind()) {
                case LINE, MEASURE, AREA -> {
                    return true;
                }
                default -> {
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds all geometry from scratch and records one span per mark that produced any vertices.
     */
    private void rebuild(List<MapMark> marks, int nextWidth, XaeroMapBridge bridge, NativeTerrainScene scene, int surfaceStep, long surfaceRev, long coverageRev) {
        cached = marks;
        widthKey = nextWidth;
        cachedSurfaceRevision = surfaceRev;
        cachedCoverageRevision = coverageRev;
        vertices.clear();
        spans.clear();
        // Half width shrinks as zoom grows, staying between 0.17 and 12; for example, key 16 gives
        // 1.25 / 4 = 0.3125 and key 0 gives 1.25.
        double halfWidth = Math.max(0.17, Math.min(12, 1.25 / Math.pow(2, widthKey / 8.0)));
        // A fresh height cache for each rebuild keeps heights from an older terrain revision from
        // being reused.
        Long2DoubleOpenHashMap ground = bridge == null || scene == null ? null : new Long2DoubleOpenHashMap();
        for (MapMark mark : marks) {
            int start = vertices.size();
            List<Vec3> points = mark.points();
            switch (mark.kind()) {
                case LINE -> stroke(points, LINE, halfWidth, false, bridge, scene, surfaceStep, ground);
                case MEASURE -> {
                    stroke(points, MEASURE, halfWidth, false, bridge, scene, surfaceStep, ground);
                    // A measure needs at least two points; a diamond marks each draped endpoint.
                    diamond(drapedPoint(points.get(0), bridge, scene, ground), halfWidth, MEASURE);
                    diamond(drapedPoint(points.get(1), bridge, scene, ground), halfWidth, MEASURE);
                }
                case AREA -> {
                    fill(points, bridge, scene, surfaceStep, ground);
                    stroke(points, AREA, halfWidth, true, bridge, scene, surfaceStep, ground);
                }
                // Point-like marks use only their first point and are sized as multiples of the
                // stroke half width.
                case NOTE -> diamond(points.get(0), halfWidth * 2.1, NOTE);
                case WAYPOINT -> diamond(points.get(0), halfWidth * 2.6, WAYPOINT);
                case WAYSTONE -> diamond(points.get(0), halfWidth * 2.2, WAYSTONE);
                case CLAIM -> claim(points, mark.tint(), halfWidth * 0.55);
                // the tint's top byte selects the style, the lower 24 bits are the colour
                case ADDON_SURFACE ->
                        triangle(points.get(0), points.get(1), points.get(2),
                                -(20 + (mark.tint() >>> 24)), mark.tint() & 0x00ffffff);
                default -> {
                }
            }
            int end = vertices.size();
            // Marks that produce no vertices get no span, so they never reach culling.
            if (end == start)
                continue;
            // The bounding box is taken from the final vertices, so it includes lift and draped
            // heights.
            Vec3 first = vertices.get(start).point;
            double minX = first.f_82479_, minY = first.f_82480_, minZ = first.f_82481_, maxX = first.f_82479_,
                    maxY = first.f_82480_, maxZ = first.f_82481_;
            for (int i = start + 1; i < end; i++) {
                Vec3 p = vertices.get(i).point;
                minX = Math.min(minX, p.f_82479_);
                minY = Math.min(minY, p.f_82480_);
                minZ = Math.min(minZ, p.f_82481_);
                maxX = Math.max(maxX, p.f_82479_);
                maxY = Math.max(maxY, p.f_82480_);
                maxZ = Math.max(maxZ, p.f_82481_);
            }
            spans.add(new Span(start, end, minX, minY, minZ, maxX, maxY, maxZ));
        }
    }

    public int count() {
        return count;
    }

    /**
     * Writes five floats (20 bytes) per visible vertex: position relative to the camera, then
     * style and tint. The buffer must hold count() × 20 bytes or ByteBuffer throws on overflow,
     * and flip leaves it ready to read from position zero. Tints are 24-bit or zero, and float
     * holds every integer up to 2^24 exactly.
     */
    public void write(ByteBuffer out, MapCamera camera) {
        for (Span span : visible)
            for (int i = span.start; i < span.end; i++) {
                Vertex vertex = vertices.get(i);
                Vec3 p = vertex.point;
                out.putFloat((float) (p.f_82479_ - camera.x())).putFloat((float) (p.f_82480_ - camera.y()))
                        .putFloat((float) (p.f_82481_ - camera.z())).putFloat(vertex.style).putFloat(vertex.tint);
            }
        out.flip();
    }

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
     * Uses the rendered surface height, but in columns with detail it asks the bridge for a
     * drawing ground height instead and caches it per block column. Without bridge and scene, or
     * if the surface height is not finite, it returns fallbackY.
     */
    private static double sampleY(double x, double z, double fallbackY, XaeroMapBridge bridge,
                                  NativeTerrainScene scene, Long2DoubleOpenHashMap ground) {
        if (bridge == null || scene == null)
            return fallbackY;
        double y = MapTerrainHit.surfaceY(bridge, scene, x, z);
        if (!Double.isFinite(y))
            return fallbackY;
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        if (scene.hasDetailAt(bx, bz)) {
            final double renderedTop = y;
            // The column x goes in the high 32 bits and z in the low 32; masking z stops a
            // negative value from filling the high bits, so x=1, z=-1 packs to
            // 0x00000001_FFFFFFFF.
            long key = ((long) bx << 32) | (bz & 0xffff_ffffL);
            y = ground.computeIfAbsent(key, column -> bridge.drawingGroundY(bx, bz, renderedTop));
        }
        return y;
    }
    /**
     * Keeps the horizontal position and replaces only the height.
     */
    private static Vec3 drapedPoint(Vec3 point, XaeroMapBridge bridge, NativeTerrainScene scene,
                                    Long2DoubleOpenHashMap ground) {
        return new Vec3(point.f_82479_, sampleY(point.f_82479_, point.f_82481_, point.f_82480_, bridge, scene, ground),
                point.f_82481_);
    }
    /**
     * Returns the segment parameter at which origin + delta·t next crosses a multiple of spacing
     * beyond time. For origin 0.5, delta 10, time 0 and spacing 4 this gives (4 - 0.5) / 10 =
     * 0.35; with delta -10 it gives 0.05, where the coordinate reaches 0. The epsilon makes a
     * point already on a grid line move on to the next line, and an axis with almost no movement
     * returns infinity so the other axis decides.
     */
    private static double nextEdge(double origin, double delta, double time, int spacing) {
        if (Math.abs(delta) < 1e-9)
            return Double.POSITIVE_INFINITY;
        double snapped = (origin + delta * time) / spacing;
        double cell = delta > 0 ? Math.floor(snapped + 1e-9) + 1 : Math.ceil(snapped - 1e-9) - 1;
        return (cell * spacing - origin) / delta;
    }

    /**
     * Draws each segment as a band of half width on both sides. When draping, each segment is cut
     * at terrain grid lines so every piece lies in one cell and follows its height.
     */
    private void stroke(List<Vec3> points, int style, double width, boolean closed, XaeroMapBridge bridge,
                        NativeTerrainScene scene, int surfaceStep, Long2DoubleOpenHashMap ground) {
        // A closed stroke adds the segment from the last point back to the first.
        int segments = closed ? points.size() : points.size() - 1;
        for (int i = 0; i < segments && vertices.size() < MAX_VERTICES; i++) {
            Vec3 start = points.get(i), end = points.get((i + 1) % points.size());
            double dx = end.f_82479_ - start.f_82479_, dz = end.f_82481_ - start.f_82481_, length = Math.hypot(dx, dz);
            if (length < 1e-5)
                continue;
            // (ox, oz) is perpendicular to the segment in the horizontal plane, with length equal
            // to the half width.
            double ox = -dz * width / length, oz = dx * width / length;
            if (bridge == null || scene == null) {
                Vec3 a = start.m_82520_(0, LIFT, 0), b = end.m_82520_(0, LIFT, 0);
                Vec3 side = new Vec3(ox, 0, oz);
                Vec3 startLeft = a.m_82549_(side), startRight = a.m_82546_(side), endLeft = b.m_82549_(side),
                        endRight = b.m_82546_(side);
                triangle(startLeft, startRight, endRight, style);
                triangle(startLeft, endRight, endLeft, style);
                continue;
            }

            // Caps a segment at about 512 pieces per axis; a 1500-block segment gets a spacing of
            // at least 3.
            int minSpacing = Math.max(1, (int) Math.ceil(length / 512.0));
            Vec3 previousLeft = null, previousRight = null;
            double t = 0;
            // Each step adds at most 12 vertices: one quad plus one seam quad.
            for (int step = 0; step < 2_048 && t < 1 - 1e-10
                    && vertices.size() + 12 <= MAX_VERTICES; step++) {
                // The probe sits just past t, so a piece that starts exactly on a grid line picks
                // the cell it actually runs into.
                double probe = Math.min(1.0, t + 1e-5 / length);
                int sx = (int) Math.floor(start.f_82479_ + dx * probe);
                int sz = (int) Math.floor(start.f_82481_ + dz * probe);
                // Columns with detail are sampled every block; elsewhere the surface step sets the
                // grid.
                int spacing = Math.max(minSpacing, scene.hasDetailAt(sx, sz) ? 1 : surfaceStep);
                double u = Math.min(1.0, Math.min(nextEdge(start.f_82479_, dx, t, spacing),
                        nextEdge(start.f_82481_, dz, t, spacing)));
                // If rounding stops u from moving forward, a step of one spacing keeps the walk
                // going.
                if (u <= t + 1e-10)
                    u = Math.min(1.0, t + spacing / length);
                double x0 = start.f_82479_ + dx * t, z0 = start.f_82481_ + dz * t;
                double x1 = start.f_82479_ + dx * u, z1 = start.f_82481_ + dz * u;
                // Heights are sampled 0.1% inside each piece's ends, so a sample on a boundary
                // does not pick up the neighbouring cell.
                double tx0 = x0 + (x1 - x0) * 0.001, tz0 = z0 + (z1 - z0) * 0.001;
                double tx1 = x1 - (x1 - x0) * 0.001, tz1 = z1 - (z1 - z0) * 0.001;
                double y0 = sampleY(tx0, tz0, start.f_82480_ + (end.f_82480_ - start.f_82480_) * t, bridge, scene, ground)
                        + LIFT;
                double y1 = sampleY(tx1, tz1, start.f_82480_ + (end.f_82480_ - start.f_82480_) * u, bridge, scene, ground)
                        + LIFT;
                Vec3 a = new Vec3(x0 + ox, y0, z0 + oz), b = new Vec3(x0 - ox, y0, z0 - oz);
                Vec3 c = new Vec3(x1 - ox, y1, z1 - oz), d = new Vec3(x1 + ox, y1, z1 + oz);
                triangle(a, b, c, style);
                triangle(a, c, d, style);
                // close the gap where consecutive pieces meet at different heights
                if (previousLeft != null && Math.abs(previousLeft.f_82480_ - a.f_82480_) > 1e-3) {
                    triangle(previousLeft, previousRight, b, style);
                    triangle(previousLeft, b, a, style);
                }
                previousLeft = d;
                previousRight = c;
                t = u;
            }
        }
        // A diamond at every vertex covers the gaps at corners and caps the ends of the stroke.
        for (Vec3 point : points) {
            if (vertices.size() + 6 > MAX_VERTICES)
                break;
            diamond(drapedPoint(point, bridge, scene, ground), width, style);
        }
    }

    /**
     * The diamond is raised 0.025 above stroke height so it draws over the stroke it caps.
     */
    private void diamond(Vec3 point, double width, int style) {
        double y = LIFT + 0.025;
        Vec3 west = point.m_82520_(-width, y, 0), east = point.m_82520_(width, y, 0),
                north = point.m_82520_(0, y, -width), south = point.m_82520_(0, y, width);
        triangle(west, north, east, style);
        triangle(west, east, south, style);
    }

    /**
     * Twice the signed horizontal area of triangle abc; it is positive when a, b, c turn the way
     * the polygon is wound after fill's reversal.
     */
    private static double cross(Vec3 a, Vec3 b, Vec3 c) {
        return (b.f_82479_ - a.f_82479_) * (c.f_82481_ - a.f_82481_)
                - (b.f_82481_ - a.f_82481_) * (c.f_82479_ - a.f_82479_);
    }

    /**
     * Triangulates a simple polygon by ear clipping. Shapes whose signed area is near zero produce
     * nothing.
     */
    private void fill(List<Vec3> points, XaeroMapBridge bridge, NativeTerrainScene scene, int surfaceStep,
                      Long2DoubleOpenHashMap ground) {
        ArrayList<Vec3> polygon = new ArrayList<>(points);
        // The fan sum from the first point is the shoelace formula, so signed is twice the
        // polygon's signed area.
        double signed = 0, minX = points.get(0).f_82479_, maxX = points.get(0).f_82479_,
                minZ = points.get(0).f_82481_, maxZ = points.get(0).f_82481_;
        Vec3 origin = polygon.get(0);
        for (int i = 1; i < polygon.size(); i++) {
            Vec3 point = polygon.get(i);
            minX = Math.min(minX, point.f_82479_);
            maxX = Math.max(maxX, point.f_82479_);
            minZ = Math.min(minZ, point.f_82481_);
            maxZ = Math.max(maxZ, point.f_82481_);
            if (i + 1 < polygon.size())
                signed += cross(origin, point, polygon.get(i + 1));
        }
        if (Math.abs(signed) < 1e-4)
            return;
        // Reversing makes the winding positive, which the convex-corner test below relies on.
        if (signed < 0)
            Collections.reverse(polygon);
        // longest edge of a draped fill triangle: at least two blocks and one surface step
        double boxArea = Math.max(1.0, (maxX - minX) * (maxZ - minZ));
        // A 64×64 box gives sqrt(4096 / 1024) = 2, so edges of 2 blocks; a 1024-wide box reaches
        // the cap of 12, and a surface step of 16 raises it to 16.
        double maxEdge = Math.max(2.0, Math.max(surfaceStep, Math.min(12, Math.sqrt(boxArea / 1_024))));
        int start = vertices.size();
        while (polygon.size() > 2) {
            boolean removed = false;
            int size = polygon.size();
            for (int i = 0; i < size; i++) {
                int next = (i + 1) % size, following = (i + 2) % size;
                Vec3 a = polygon.get(i), b = polygon.get(next), c = polygon.get(following);
                // Skips reflex or collinear corners, which cannot be ears.
                if (cross(a, b, c) < 1e-6)
                    continue;
                boolean inside = false;
                for (int j = 0; !inside && j < size; j++) {
                    if (j == i || j == next || j == following)
                        continue;
                    Vec3 point = polygon.get(j);
                    // A remaining vertex inside or on the candidate triangle would be cut off, so
                    // that corner is not an ear.
                    inside = cross(a, b, point) >= -1e-6 && cross(b, c, point) >= -1e-6
                            && cross(c, a, point) >= -1e-6;
                }
                if (inside)
                    continue;
                if (bridge == null || scene == null) {
                    triangle(a.m_82520_(0, LIFT / 2, 0), b.m_82520_(0, LIFT / 2, 0), c.m_82520_(0, LIFT / 2, 0),
                            FILL);
                } else {
                    subdivideFill(a, b, c, maxEdge * maxEdge, 0, bridge, scene, ground);
                }
                // Clipping the ear removes its middle vertex and starts the scan again over the
                // smaller polygon.
                polygon.remove(next);
                removed = true;
                break;
            }
            // If a full pass finds no ear, everything this fill added is removed, so a failed fill
            // draws none of its triangles.
            if (!removed) {
                vertices.subList(start, vertices.size()).clear();
                return;
            }
        }
    }

    /**
     * Splits the longest edge at its midpoint until no edge is longer than the limit, then drapes
     * each corner onto sampled ground. Depth 8 limits one ear to 256 triangles.
     */
    private void subdivideFill(Vec3 a, Vec3 b, Vec3 c, double maxEdgeSqr, int depth,
                               XaeroMapBridge bridge, NativeTerrainScene scene,
                               Long2DoubleOpenHashMap ground) {
        if (vertices.size() + 3 > MAX_VERTICES)
            return;
        double ab = edgeSqr2d(a, b), bc = edgeSqr2d(b, c), ca = edgeSqr2d(c, a);
        double longest = Math.max(ab, Math.max(bc, ca));
        // A split happens only if at least two triangles still fit in the budget; otherwise the
        // triangle is drawn as it is.
        if (depth < 8 && longest > maxEdgeSqr && vertices.size() + 6 <= MAX_VERTICES) {
            if (ab >= bc && ab >= ca) {
                Vec3 mid = a.m_165921_(b, 0.5);
                subdivideFill(a, mid, c, maxEdgeSqr, depth + 1, bridge, scene, ground);
                subdivideFill(mid, b, c, maxEdgeSqr, depth + 1, bridge, scene, ground);
            } else if (bc >= ab && bc >= ca) {
                Vec3 mid = b.m_165921_(c, 0.5);
                subdivideFill(a, b, mid, maxEdgeSqr, depth + 1, bridge, scene, ground);
                subdivideFill(a, mid, c, maxEdgeSqr, depth + 1, bridge, scene, ground);
            } else {
                Vec3 mid = c.m_165921_(a, 0.5);
                subdivideFill(a, b, mid, maxEdgeSqr, depth + 1, bridge, scene, ground);
                subdivideFill(mid, b, c, maxEdgeSqr, depth + 1, bridge, scene, ground);
            }
            return;
        }
        // the fill sits a little below the strokes so outlines draw on top of it
        double lift = LIFT - 0.126;
        a = new Vec3(a.f_82479_, sampleY(a.f_82479_, a.f_82481_, a.f_82480_, bridge, scene, ground) + lift, a.f_82481_);
        b = new Vec3(b.f_82479_, sampleY(b.f_82479_, b.f_82481_, b.f_82480_, bridge, scene, ground) + lift, b.f_82481_);
        c = new Vec3(c.f_82479_, sampleY(c.f_82479_, c.f_82481_, c.f_82480_, bridge, scene, ground) + lift, c.f_82481_);
        triangle(a, b, c, FILL);
    }

    /**
     * Squared horizontal distance; height is ignored so draping does not change subdivision.
     */
    private static double edgeSqr2d(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    private void triangle(Vec3 a, Vec3 b, Vec3 c, int style) {
        triangle(a, b, c, style, 0);
    }

    /**
     * Appends three vertices in the order given.
     */
    private void triangle(Vec3 a, Vec3 b, Vec3 c, int style, int tint) {
        vertices.add(new Vertex(a, style, tint));
        vertices.add(new Vertex(b, style, tint));
        vertices.add(new Vertex(c, style, tint));
    }

    /**
     * Fills the four-corner quad at its given heights, then draws outline bands for the edges
     * whose flag bits are set. Corner i runs to corner (i + 1) % 4, so four corners are required.
     */
    private void claim(List<Vec3> corners, int enabledEdges, double width) {
        Vec3 a = corners.get(0).m_82520_(0, LIFT, 0), b = corners.get(1).m_82520_(0, LIFT, 0),
                c = corners.get(2).m_82520_(0, LIFT, 0), d = corners.get(3).m_82520_(0, LIFT, 0);
        // Bits 24 to 27 of the value are edge flags; only the low 24 bits are the colour.
        int tint = enabledEdges & 0x00ffffff;
        triangle(a, b, c, -17, tint);
        triangle(a, c, d, -17, tint);
        for (int i = 0; i < 4; i++) {
            // For example, 0x05ffffff sets bits 24 and 26, so only edges 0→1 and 2→3 are drawn.
            if ((enabledEdges & (1 << (24 + i))) == 0)
                continue;
            Vec3 first = corners.get(i).m_82520_(0, LIFT + 0.025, 0);
            Vec3 second = corners.get((i + 1) % 4).m_82520_(0, LIFT + 0.025, 0);
            Vec3 delta = second.m_82546_(first);
            double length = Math.hypot(delta.f_82479_, delta.f_82481_);
            // The band extends to one side of the edge by the given width, not centred on it.
            Vec3 side = new Vec3(-delta.f_82481_ * width / length, 0, delta.f_82479_ * width / length);
            triangle(first, first.m_82549_(side), second.m_82549_(side), -18, tint);
            triangle(first, second.m_82549_(side), second, -18, tint);
        }
    }
}

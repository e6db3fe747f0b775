/*
 * Builds the navigation trace geometry: a ground-hugging ribbon along a walking route, straight
 * beams for an air route, and a marker at the destination, plus the remaining-distance label.
 * start and updateDestination fill the target mesh, route or airRoute fill the lead and tail
 * meshes, and write packs all three into a byte buffer relative to the camera. All state is static
 * and shared, so route calls need the level and mover set by start, and stop clears them. route
 * keeps the tail mesh until the point list, its first index or the lead anchor changes, and
 * rebuilds only the short lead piece on every call.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class NavigationTrace {
    /**
     * Bytes per vertex that Mesh.write emits: five floats (position, two texture values) of four
     * bytes each.
     */
    public static final int STRIDE = 20;
    private static ClientLevel level;
    private static Entity mover;
    /**
     * lead runs from the mover to leadAnchor and is rebuilt every route call; tail covers the rest
     * of the route and is cached; target holds the destination marker.
     */
    private static final Mesh lead = new Mesh(), tail = new Mesh(), target = new Mesh();
    private static final double HEIGHT = .12, HALF_WIDTH = .20;
    /**
     * Collision box of the full ribbon width (0.4 blocks), starting 0.04 above the ground and 0.24
     * tall.
     */
    private static final AABB TRACE_BODY = new AABB(-HALF_WIDTH, .04, -HALF_WIDTH,
            HALF_WIDTH, .04 + HEIGHT * 2, HALF_WIDTH);
    /**
     * Thin 0.06-wide box of the same height, used when the full-width box is blocked.
     */
    private static final AABB STEP_BODY = new AABB(-.03, .04, -.03, .03, .04 + HEIGHT * 2, .03);
    /**
     * cachedPoints is compared by identity, so a new list instance rebuilds the cache even with
     * equal contents.
     */
    private static List<Vec3> cachedPoints;
    private static int cachedFirst;
    private static double remainingLegs;
    private static Vec3 destination, leadAnchor;
    private static float leadLength;
    /**
     * Diagnostic counters; neither clearRoute nor stop resets them, so they accumulate across
     * routes.
     */
    private static long directSegments, bridgedSegments, fallbackSegments, droppedUnloaded;

    static void start(ClientLevel world, Entity entity, Vec3 destination) {
        level = world;
        mover = entity;
        // Clears any route left from an earlier session before the marker for the new destination
        // is built.
        clearRoute();
        updateDestination(destination);
    }

    static void updateDestination(Vec3 destination) {
        NavigationTrace.destination = destination;
        target.reset();
        destinationMarker(destination);
    }

    /**
     * Rebuilds the tail when the route identity changes or the mover has reached the anchor: the
     * dot product is at most zero once the vector from the mover to leadAnchor no longer points
     * along the leg from previous to firstPoint.
     */
    static void route(Vec3 position, Vec3 previous, List<Vec3> points, int first) {
        Vec3 start = position;
        Vec3 firstPoint = points.get(first);
        if (cachedPoints != points || cachedFirst != first || leadAnchor == null
                || (leadAnchor != firstPoint && leadAnchor.m_82546_(start).m_82526_(firstPoint.m_82546_(previous)) <= 0)) {
            rememberRoute(points, first);
            tail.reset();
            double legLength = WalkingRoute.horizontal(previous, firstPoint);
            double remaining = WalkingRoute.horizontal(start, firstPoint);
            // The anchor sits 8 blocks ahead on the current leg unless the leg changes height, is
            // shorter than 8, or firstPoint is already within 8. Example: leg 30, remaining 20,
            // factor (20-8)/30 = 0.4, so the anchor lies 12 blocks back from firstPoint and 8 from
            // the mover.
            leadAnchor = Math.abs(firstPoint.f_82480_ - previous.f_82480_) > .002 || legLength < 8 || remaining < 8
                    ? firstPoint : firstPoint.m_165921_(previous, Math.min(1, (remaining - 8) / legLength));
            leadLength = (float) WalkingRoute.horizontal(start, leadAnchor);
            // Route coordinates in the tail continue from leadLength, so lead and tail texture
            // values meet at the anchor.
            float along = leadLength + (float) WalkingRoute.horizontal(leadAnchor, firstPoint);
            segment(tail, leadAnchor, firstPoint, leadLength, along);
            for (int i = first + 1; i < points.size(); i++) {
                Vec3 from = points.get(i - 1), to = points.get(i);
                float length = (float) WalkingRoute.horizontal(from, to);
                // A corner wedge is added for every later bend, and for the bend at firstPoint
                // only when the anchor split that leg.
                if (i > first + 1 || leadAnchor != firstPoint)
                    join(tail, i > first + 1 ? points.get(i - 2) : leadAnchor, from, to, along);
                segment(tail, from, to, along, along + length);
                along += length;
            }
        }
        lead.reset();
        // The lead's begin coordinate grows as the mover approaches the anchor, keeping texture
        // values fixed on the ground. Example: leadLength 8 with the mover 3 blocks from the
        // anchor gives a lead spanning 5 to 8.
        segment(lead, start, leadAnchor, Math.max(0, leadLength - (float) WalkingRoute.horizontal(start, leadAnchor)),
                leadLength);
        if (leadAnchor != firstPoint) join(lead, start, leadAnchor, firstPoint, leadLength);
        else if (first + 1 < points.size()) join(lead, start, firstPoint, points.get(first + 1), leadLength);
    }

    /**
     * Draws straight 3D beams from start through every remaining point into the lead mesh,
     * skipping legs under 0.01 blocks. The early return ignores start, so the beams stay where
     * they were first drawn until the route or index changes.
     */
    static void airRoute(Vec3 start, List<Vec3> points, int first) {
        if (cachedPoints == points && cachedFirst == first) return;
        rememberRoute(points, first);
        // Clearing leadAnchor forces the next walking route call to rebuild its tail.
        leadAnchor = null;
        lead.reset();
        tail.reset();
        float along = 0;
        for (int i = first; i < points.size(); i++) {
            Vec3 point = points.get(i);
            float distance = (float) start.m_82554_(point);
            if (distance >= .01F) {
                float end = along + distance;
                beam(lead, start, point, along, end);
                along = end;
            }
            start = point;
        }
    }

    /**
     * Caches the summed 3D lengths of the legs after the first index so remainingBlocks need not
     * walk the list each frame.
     */
    private static void rememberRoute(List<Vec3> points, int first) {
        if (cachedPoints == points && cachedFirst == first) return;
        cachedPoints = points;
        cachedFirst = first;
        remainingLegs = 0;
        for (int i = first + 1; i < points.size(); i++)
            remainingLegs += points.get(i - 1).m_82554_(points.get(i));
    }

    static int remainingBlocks(Vec3 position) {
        if (destination == null) return 0;
        // Mover to next point, plus the cached legs, plus last point to destination; with no route
        // cached it is the straight distance. Example: 3.2 + 10 + 0.5 = 13.7, rounded up to 14.
        double distance = cachedPoints == null ? position.m_82554_(destination)
                : position.m_82554_(cachedPoints.get(cachedFirst)) + remainingLegs
                + cachedPoints.get(cachedPoints.size() - 1).m_82554_(destination);
        return (int) Math.ceil(distance);
    }

    public static String distanceLabel(ClientLevel world) {
        // Returns null unless the world is the one navigation started in and both mover and
        // destination are set.
        return world == null || world != level || mover == null || destination == null ? null
                : I18n.m_118938_("xaeroearth.navigation.distance_short",
                remainingBlocks(mover.m_20182_()));
    }

    /**
     * Builds a flat ring of 32 quads, radius 0.47 to 0.78, 0.22 above the destination, then a
     * four-sided double pyramid 1.25 above the ring with 0.6 half-height and 0.42 radius. Every
     * vertex uses route coordinate -2, unlike route geometry whose coordinates start at zero.
     */
    private static void destinationMarker(Vec3 destination) {
        Vec3 center = destination.m_82520_(0, .22, 0);
        for (int i = 0; i < 32; i++) {
            double a = Math.PI * 2 * i / 32, b = Math.PI * 2 * (i + 1) / 32;
            Vec3 u = new Vec3(Math.cos(a), 0, Math.sin(a)), v = new Vec3(Math.cos(b), 0, Math.sin(b));
            target.quad(center.m_82549_(u.m_82490_(.78)), center.m_82549_(u.m_82490_(.47)),
                    center.m_82549_(v.m_82490_(.47)), center.m_82549_(v.m_82490_(.78)), -2, -2);
        }
        Vec3 middle = center.m_82520_(0, 1.25, 0), bottom = middle.m_82520_(0, -.60, 0),
                top = middle.m_82520_(0, .60, 0);
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2, b = (i + 1) * Math.PI / 2;
            Vec3 left = middle.m_82520_(Math.cos(a) * .42, 0, Math.sin(a) * .42);
            Vec3 right = middle.m_82520_(Math.cos(b) * .42, 0, Math.sin(b) * .42);
            target.vertex(bottom, -2, 0);
            target.vertex(left, -2, 0);
            target.vertex(right, -2, 0);
            target.vertex(top, -2, 0);
            target.vertex(right, -2, 0);
            target.vertex(left, -2, 0);
        }
    }

    /**
     * Samples the ground about every 0.16 blocks, at least twice, and connects successive hits. A
     * sample with no upward-facing hit is skipped, and the next hit is joined to the last good one
     * with its route coordinate interpolated from that sample's index.
     */
    private static void segment(Mesh mesh, Vec3 from, Vec3 to, float begin, float end) {
        double length = WalkingRoute.horizontal(from, to);
        // Points closer than 0.01 blocks in 3D produce no geometry.
        if (from.m_82557_(to) < 1.0E-4) return;
        // A vertical leg has no horizontal direction, so +X is used as the fallback direction.
        double dirX = length > .001 ? (to.f_82479_ - from.f_82479_) / length : 1;
        double dirZ = length > .001 ? (to.f_82481_ - from.f_82481_) / length : 0;
        int segments = Math.max(2, (int) Math.ceil(length / .16));
        // The downward ray spans 0.55 above the higher endpoint to 0.55 below the lower one.
        double high = Math.max(from.f_82480_, to.f_82480_) + .55,
                low = Math.min(from.f_82480_, to.f_82480_) - .55;
        Vec3 previous = groundEndpoint(from);
        int lastSample = 0;
        for (int i = 1; i <= segments; i++) {
            double t = i / (double) segments;
            // Endpoints never return null, so each segment always ends exactly at the target
            // point.
            Vec3 current = i == segments ? groundEndpoint(to) : groundSample(from.m_165921_(to, t), high, low);
            if (current != null) {
                float s = begin + (end - begin) * lastSample / segments, e = begin + (end - begin) * i / segments;
                connectGround(mesh, previous, current, s, e, dirX, dirZ);
                previous = current;
                lastSample = i;
            }
        }
    }

    private static Vec3 groundEndpoint(Vec3 feet) {
        // Looks for layered blocks from 0.45 above the feet down to 0.25 below, raising the point
        // onto their surface.
        double surface = snowSurface(feet, feet.f_82480_ + .45, feet.f_82480_ - .25, feet.f_82480_);
        return new Vec3(feet.f_82479_, surface, feet.f_82481_);
    }

    private static Vec3 groundSample(Vec3 point, double high, double low) {
        BlockHitResult hit = level.m_45547_(new ClipContext(new Vec3(point.f_82479_, high, point.f_82481_),
                new Vec3(point.f_82479_, low, point.f_82481_), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, mover));
        // Rejects misses and hits on side or bottom faces so the ribbon only rests on tops of
        // blocks.
        return hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP ? null
                : new Vec3(point.f_82479_, snowSurface(point, high, low, hit.m_82450_().f_82480_), point.f_82481_);
    }

    /**
     * Tries, in order, a direct path with the wide box, a raised bridge at the higher endpoint's
     * height with the wide then thin box, then thin bridges 0.25 and 0.55 higher. If none fits and
     * the area is not loaded the piece is dropped; otherwise a bridge 0.02 above the higher
     * endpoint is drawn without a collision check.
     */
    private static void connectGround(Mesh mesh, Vec3 from, Vec3 to, float begin, float end,
                                              double dirX, double dirZ) {
        if (traceClear(from, to)) {
            directSegments++;
            groundBeam(mesh, from, to, begin, end, dirX, dirZ);
            return;
        }
        double height = Math.max(from.f_82480_, to.f_82480_);
        if (bridgeStep(mesh, from, to, height, begin, end, dirX, dirZ, TRACE_BODY)
                || bridgeStep(mesh, from, to, height, begin, end, dirX, dirZ, STEP_BODY)
                || bridgeStep(mesh, from, to, height + .25, begin, end, dirX, dirZ, STEP_BODY)
                || bridgeStep(mesh, from, to, height + .55, begin, end, dirX, dirZ, STEP_BODY)) {
            bridgedSegments++;
            return;
        }
        AABB bounds = STEP_BODY.m_82383_(from).m_82367_(STEP_BODY.m_82383_(to));
        if (!NavigationCollision.loaded(level, bounds)) {
            droppedUnloaded++;
            return;
        }
        fallbackSegments++;
        emitStepBridge(mesh, from, to, height + .02, begin, end, dirX, dirZ);
    }

    private static boolean bridgeStep(Mesh mesh, Vec3 from, Vec3 to, double height, float begin,
                                              float end, double dirX, double dirZ, AABB probe) {
        Vec3 aboveFrom = new Vec3(from.f_82479_, height, from.f_82481_);
        Vec3 aboveTo = new Vec3(to.f_82479_, height, to.f_82481_);
        if (!NavigationCollision.clear(level, mover, probe, from, aboveFrom)
                || !NavigationCollision.clear(level, mover, probe, aboveFrom, aboveTo)
                || !NavigationCollision.clear(level, mover, probe, aboveTo, to))
            return false;
        emitStepBridge(mesh, from, to, height, begin, end, dirX, dirZ);
        return true;
    }

    /** Splits the route span across rise, span and drop in proportion to their lengths. */
    private static void emitStepBridge(Mesh mesh, Vec3 from, Vec3 to, double height, float begin,
                                               float end, double dirX, double dirZ) {
        Vec3 aboveFrom = new Vec3(from.f_82479_, height, from.f_82481_);
        Vec3 aboveTo = new Vec3(to.f_82479_, height, to.f_82481_);
        double rise = from.m_82554_(aboveFrom), span = aboveFrom.m_82554_(aboveTo), drop = aboveTo.m_82554_(to);
        double total = rise + span + drop;
        if (total < 1.0E-4) return;
        float raised = begin + (end - begin) * (float) (rise / total);
        float lowered = end - (end - begin) * (float) (drop / total);
        if (rise > 1.0E-4) groundBeam(mesh, from, aboveFrom, begin, raised, dirX, dirZ);
        if (span > 1.0E-4) groundBeam(mesh, aboveFrom, aboveTo, raised, lowered, dirX, dirZ);
        if (drop > 1.0E-4) groundBeam(mesh, aboveTo, to, lowered, end, dirX, dirZ);
    }

    private static boolean traceClear(Vec3 from, Vec3 to) {
        return NavigationCollision.clear(level, mover, TRACE_BODY, from, to);
    }

    private static void groundBeam(Mesh mesh, Vec3 from, Vec3 to, float begin, float end,
                                           double dirX, double dirZ) {
        // Lifts the beam 0.16 above the ground so it sits on top of the surface.
        beam(mesh, from.m_82520_(0, .16, 0), to.m_82520_(0, .16, 0), begin, end,
                dirX, dirZ);
    }

    /**
     * Scans block positions from floor(top) down to floor(bottom) inclusive and returns the first
     * matching block's layer top, never below ground. Example: feet at 64.0 scans 64 and 63; three
     * layers at 64 give 64.375.
     */
    private static double snowSurface(Vec3 position, double top, double bottom, double ground) {
        int x = (int) Math.floor(position.f_82479_), z = (int) Math.floor(position.f_82481_),
                from = (int) Math.floor(top), until = (int) Math.floor(bottom);
        for (int y = from; y >= until; y--) {
            BlockState state = level.m_8055_(new BlockPos(x, y, z));
            if (state.m_60713_(Blocks.f_50125_))
                return Math.max(ground, y + state.m_61143_(SnowLayerBlock.f_56581_) / 8.);
        }
        return ground;
    }

    private static void beam(Mesh mesh, Vec3 a, Vec3 b, float begin, float end) {
        double dx = b.f_82479_ - a.f_82479_, dz = b.f_82481_ - a.f_82481_, length = Math.hypot(dx, dz);
        double dirX = length > .001 ? dx / length : 1, dirZ = length > .001 ? dz / length : 0;
        beam(mesh, a, b, begin, end, dirX, dirZ);
    }

    /**
     * Emits a flat quad of HALF_WIDTH each side of the line, carrying side vectors so write can
     * widen it, and a second upright quad of HEIGHT each way with no side vectors. For a vertical
     * line, the upright quad is placed along the fallback direction instead.
     */
    private static void beam(Mesh mesh, Vec3 a, Vec3 b, float begin, float end, double dirX, double dirZ) {
        double dx = b.f_82479_ - a.f_82479_, dz = b.f_82481_ - a.f_82481_, length = Math.hypot(dx, dz);
        double refX = length > .001 ? dx / length : dirX, refZ = length > .001 ? dz / length : dirZ;
        double refLen = Math.hypot(refX, refZ);
        double nx = refLen > .001 ? refZ * HALF_WIDTH / refLen : HALF_WIDTH;
        double nz = refLen > .001 ? -refX * HALF_WIDTH / refLen : 0;
        mesh.quad(a.m_82520_(nx, 0, nz), a.m_82520_(-nx, 0, -nz), b.m_82520_(-nx, 0, -nz),
                b.m_82520_(nx, 0, nz), begin, end, nx, nz);
        if (length > .001) {
            // The side vector crossed with the direction yields a vector perpendicular to both,
            // which for a level segment points straight up.
            Vec3 cross = new Vec3(nx, 0, nz).m_82537_(b.m_82546_(a)).m_82541_().m_82490_(HEIGHT);
            mesh.quad(a.m_82549_(cross), a.m_82546_(cross), b.m_82546_(cross), b.m_82549_(cross), begin, end);
        } else {
            double vx = refLen > .001 ? refX * HEIGHT / refLen : 0, vz = refLen > .001 ? refZ * HEIGHT / refLen : HEIGHT;
            mesh.quad(a.m_82520_(vx, 0, vz), a.m_82520_(-vx, 0, -vz), b.m_82520_(-vx, 0, -vz),
                    b.m_82520_(vx, 0, vz), begin, end);
        }
    }

    /**
     * Fills the wedge at a bend with one triangle whose outer points are offset by HALF_WIDTH
     * perpendicular to the incoming and outgoing legs, on the side chosen by the sign of the 2D
     * cross product. Straight-through bends and legs under 0.01 blocks are skipped.
     */
    private static void join(Mesh mesh, Vec3 from, Vec3 at, Vec3 to, float along) {
        double a = WalkingRoute.horizontal(from, at), b = WalkingRoute.horizontal(at, to);
        if (a < .01 || b < .01) return;
        double turn = (at.f_82479_ - from.f_82479_) * (to.f_82481_ - at.f_82481_)
                - (at.f_82481_ - from.f_82481_) * (to.f_82479_ - at.f_82479_);
        if (Math.abs(turn) < .001) return;
        double side = Math.copySign(HALF_WIDTH, turn);
        Vec3 center = groundEndpoint(at).m_82520_(0, .16, 0);
        mesh.vertex(center, along, 0);
        double ax = (at.f_82481_ - from.f_82481_) * side / a, az = (from.f_82479_ - at.f_82479_) * side / a,
                bx = (to.f_82481_ - at.f_82481_) * side / b, bz = (at.f_82479_ - to.f_82479_) * side / b;
        mesh.vertex(center.m_82520_(ax, 0, az), along, 1, ax, az);
        mesh.vertex(center.m_82520_(bx, 0, bz), along, 1, bx, bz);
    }

    static void clearRoute() {
        cachedPoints = null;
        leadAnchor = null;
        lead.reset();
        tail.reset();
    }

    static void stop() {
        level = null;
        mover = null;
        destination = null;
        clearRoute();
        target.reset();
    }

    public record Diagnostics(int leadVertices, int tailVertices, int targetVertices, long directSegments,
                              long bridgedSegments, long fallbackSegments, long droppedUnloaded) {}

    public static Diagnostics diagnostics() {
        return new Diagnostics(lead.count, tail.count, target.count, directSegments, bridgedSegments,
                fallbackSegments, droppedUnloaded);
    }

    public static int vertices(ClientLevel world) {
        // Counts vertices only for the world navigation started in, so write's output size can be
        // checked against the same world.
        return level == world && level != null ? lead.count + tail.count + target.count : 0;
    }

    /**
     * Returns a ribbon width multiplier, fixed at 1 in street mode, so the ribbon stays roughly 5
     * pixels wide on the map, clamped to 1–12. Example: 4 pixels per block, target width 1920,
     * camera width 960 gives 8 pixels per block and 2.5 / 1.6 ≈ 1.56.
     */
    public static double mapWidth(MapCamera camera, int targetWidth) {
        if (camera.mode().equals("street")) return 1;
        double blocksToPixels = camera.pixelsPerBlock() * targetWidth / camera.width();
        return Math.max(1, Math.min(12, 2.5 / (HALF_WIDTH * blocksToPixels)));
    }

    /**
     * Writes lead, tail then target, pushing route vertices outward by width-1 side vectors so the
     * half-width becomes 0.2 times width; the marker is never widened. The buffer must hold
     * vertices(level) × STRIDE bytes, and flip leaves it ready to read.
     */
    public static void write(ByteBuffer bytes, Vec3 camera, double width) {
        lead.write(bytes, camera, width - 1);
        tail.write(bytes, camera, width - 1);
        target.write(bytes, camera, 0);
        bytes.flip();
    }

    private static final class Mesh {
        private static final int COMPONENTS = 7;
        /**
         * Seven doubles per vertex: position, route coordinate, side coordinate, and the
         * horizontal side vector used for widening.
         */
        private double[] vertices = new double[512 * COMPONENTS];
        private int count;

        void reset() { count = 0; }

        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float begin, float end) {
            quad(a, b, c, d, begin, end, 0, 0);
        }

        /**
         * Two triangles a-b-c and a-c-d; the a/d edge gets side coordinate -1 and the +side
         * vector, the b/c edge gets +1 and its negation.
         */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float begin, float end, double nx, double nz) {
            vertex(a, begin, -1, nx, nz);
            vertex(b, begin, 1, -nx, -nz);
            vertex(c, end, 1, -nx, -nz);
            vertex(a, begin, -1, nx, nz);
            vertex(c, end, 1, -nx, -nz);
            vertex(d, end, -1, nx, nz);
        }

        void vertex(Vec3 position, float u, float v) { vertex(position, u, v, 0, 0); }

        void vertex(Vec3 position, float u, float v, double sideX, double sideZ) {
            int index = count++ * COMPONENTS;
            // Doubles the array when the next vertex would not fit, so count can grow without
            // bound.
            if (index + COMPONENTS > vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
            vertices[index] = position.f_82479_;
            vertices[index + 1] = position.f_82480_;
            vertices[index + 2] = position.f_82481_;
            vertices[index + 3] = u;
            vertices[index + 4] = v;
            vertices[index + 5] = sideX;
            vertices[index + 6] = sideZ;
        }

        /**
         * Only five of the seven components leave the mesh; the side vector is folded into the
         * position.
         */
        void write(ByteBuffer bytes, Vec3 camera, double extraWidth) {
            for (int i = 0; i < count * COMPONENTS; i += COMPONENTS) {
                bytes.putFloat((float) (vertices[i] - camera.f_82479_ + extraWidth * vertices[i + 5]));
                bytes.putFloat((float) (vertices[i + 1] - camera.f_82480_));
                bytes.putFloat((float) (vertices[i + 2] - camera.f_82481_ + extraWidth * vertices[i + 6]));
                bytes.putFloat((float) vertices[i + 3]);
                bytes.putFloat((float) vertices[i + 4]);
            }
        }
    }

    private NavigationTrace() {}
}

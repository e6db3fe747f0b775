/*
 * Builds the vertex data for navigation ribbons and the destination marker, kept in static state
 * bound to one level and mover between start and stop. route draws walking routes: it samples the
 * ground along each leg, raises the ribbon over obstacles using NavigationCollision checks and
 * fills turns with elbows. airRoute draws straight beams instead. Three meshes hold the output:
 * lead, from the mover to an anchor, is rebuilt on every route call; tail, from the anchor onward,
 * only when the route or anchor changes; target holds the marker. write packs all three into one
 * buffer relative to the camera.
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

/**
 * Compact ribbon mesh for local and mapped navigation routes.
 */
public final class NavigationTrace {
    /** Bytes written per vertex: five floats. */
    public static final int STRIDE = 20;

    /**
     * Level whose blocks are sampled; distanceLabel and vertices report nothing for any other
     * level.
     */
    private static ClientLevel level;
    /**
     * Entity passed to clip and collision queries, and whose position distanceLabel measures from.
     */
    private static Entity mover;
    /**
     * Ribbon from the mover to leadAnchor, or every beam of an airRoute; route rebuilds it on each
     * call so its start follows the mover.
     */
    private static final Mesh lead = new Mesh();
    /**
     * Ribbon from leadAnchor through the remaining points; airRoute leaves it empty.
     */
    private static final Mesh tail = new Mesh();
    // Flat ring at the destination with a diamond floating above it.
    private static final Mesh target = new Mesh();
    /**
     * Half-size of the second, crossing quad that beam adds to each ribbon piece.
     */
    private static final double HEIGHT = 0.12;
    /**
     * Also the length of every stored side vector, so the widening in write scales from it.
     */
    private static final double HALF_WIDTH = 0.2;
    /**
     * Collision box as wide as the ribbon, used for the direct check and the first bridge attempt.
     */
    private static final AABB TRACE_BODY = new AABB(
            -HALF_WIDTH, 0.04, -HALF_WIDTH, HALF_WIDTH, 0.27999999999999997, HALF_WIDTH);
    /**
     * Thin probe for the later bridge attempts, letting a bridge pass where the full-width box
     * would touch a block.
     */
    private static final AABB STEP_BODY = new AABB(
            -0.03, 0.04, -0.03,
            0.03, 0.27999999999999997, 0.03);

    // Compared by identity: only a new route (or first index) rebuilds the tail mesh.
    private static List<Vec3> cachedPoints;
    private static int cachedFirst;
    /**
     * Sum of 3D leg lengths from the cached first point to the last point, computed once per route
     * by rememberRoute.
     */
    private static double remainingLegs;
    private static Vec3 destination;
    /**
     * Point on the current leg where lead ends and tail begins; null forces the next route call to
     * rebuild, and airRoute leaves it null.
     */
    private static Vec3 leadAnchor;
    /**
     * Horizontal mover-to-anchor distance at the last rebuild; tail progress starts here, and lead
     * maps its shrinking length onto the range ending here so the two stay continuous.
     */
    private static float leadLength;
    /**
     * Counters of how connectGround handled each ground piece; they accumulate across routes
     * because clearRoute and stop leave them unchanged, and diagnostics reads them.
     */
    private static long directSegments;
    private static long bridgedSegments;
    private static long fallbackSegments;
    private static long droppedUnloaded;

    /**
     * Level and mover must be set before route, since ground sampling queries both.
     */
    static void start(ClientLevel world, Entity entity, Vec3 destination) {
        level = world;
        mover = entity;
        clearRoute();
        updateDestination(destination);
    }

    /**
     * Replaces only the marker mesh; the route meshes and cached route stay as they are.
     */
    static void updateDestination(Vec3 destination) {
        NavigationTrace.destination = destination;
        target.reset();
        destinationMarker(destination);
    }

    /**
     * previous is treated as the start of the leg ending at points.get(first). The tail is rebuilt
     * when the list instance or first changes, no anchor exists, or the mover has passed the
     * anchor, meaning anchor minus position dotted with the leg direction is zero or negative.
     * Example: leg heading +x, anchor at x 10, mover at x 10.5 gives -0.5 times a positive value,
     * so it rebuilds.
     */
    static void route(Vec3 position, Vec3 previous, List<Vec3> points, int first) {
        Vec3 start = position;
        Vec3 firstPoint = points.get(first);
        if (cachedPoints != points || cachedFirst != first || leadAnchor == null
                || leadAnchor != firstPoint && leadAnchor.subtract(start).dot(firstPoint.subtract(previous)) <= 0.0) {
            // When only the anchor was passed, rememberRoute returns early and keeps the leg sum.
            rememberRoute(points, first);
            tail.reset();

            double legLength = WalkingRoute.horizontal(previous, firstPoint);
            double remaining = WalkingRoute.horizontal(start, firstPoint);
            // On a long, flat leg the anchor sits about 8 blocks ahead of the mover, so the
            // per-call lead stays short; sloped or short legs, or a mover within 8 blocks, anchor
            // at the leg's end. Example: leg 20, remaining 15 gives t = 7/20 = 0.35, placing the
            // anchor 7 blocks back from firstPoint, about 8 ahead of the mover.
            leadAnchor = Math.abs(firstPoint.y - previous.y) > 0.002 || legLength < 8.0 || remaining < 8.0
                    ? firstPoint
                    : firstPoint.lerp(previous, Math.min(1.0, (remaining - 8.0) / legLength));
            leadLength = (float) WalkingRoute.horizontal(start, leadAnchor);

            // Running progress coordinate, here the value at firstPoint.
            float along = leadLength + (float) WalkingRoute.horizontal(leadAnchor, firstPoint);
            segment(tail, leadAnchor, firstPoint, leadLength, along);
            for (int i = first + 1; i < points.size(); i++) {
                Vec3 from = points.get(i - 1);
                Vec3 to = points.get(i);
                float length = (float) WalkingRoute.horizontal(from, to);
                // With the anchor at firstPoint no elbow is added here, because lead draws that
                // elbow itself.
                if (i > first + 1 || leadAnchor != firstPoint) {
                    join(tail, i > first + 1 ? points.get(i - 2) : leadAnchor, from, to, along);
                }
                segment(tail, from, to, along, along + length);
                along += length;
            }
        }

        // lead progress begins at leadLength minus the current distance to the anchor, floored at
        // 0. Example: leadLength 8, mover now 5 away gives progress 3 to 8, matching the tail,
        // which starts at 8.
        lead.reset();
        segment(lead, start, leadAnchor, Math.max(0.0F, leadLength - (float) WalkingRoute.horizontal(start, leadAnchor)), leadLength);
        if (leadAnchor != firstPoint) {
            join(lead, start, leadAnchor, firstPoint, leadLength);
        } else if (first + 1 < points.size()) {
            join(lead, start, firstPoint, points.get(first + 1), leadLength);
        }
    }

    /**
     * Beams run in 3D from start through each point into lead, and progress is the cumulative 3D
     * distance. The call returns at once for the same list instance and index, so start is the
     * position from the call that last rebuilt. Points within 0.01 of the previous one add no beam
     * but still become the next start.
     */
    static void airRoute(Vec3 start, List<Vec3> points, int first) {
        if (cachedPoints == points && cachedFirst == first) return;
        rememberRoute(points, first);
        leadAnchor = null;
        lead.reset();
        tail.reset();
        float along = 0;
        for (int i = first; i < points.size(); i++) {
            Vec3 point = points.get(i);
            float distance = (float) start.distanceTo(point);
            if (distance >= 0.01F) {
                float end = along + distance;
                beam(lead, start, point, along, end);
                along = end;
            }
            start = point;
        }
    }

    private static void rememberRoute(List<Vec3> points, int first) {
        if (cachedPoints == points && cachedFirst == first) return;
        cachedPoints = points;
        cachedFirst = first;
        remainingLegs = 0.0;
        for (int i = first + 1; i < points.size(); i++) remainingLegs += points.get(i - 1).distanceTo(points.get(i));
    }

    /**
     * Adds the 3D distance to the cached first point, the remaining legs and the gap from the last
     * point to the destination, then rounds up. Example: 2.3 + 10 + 0.4 = 12.7 gives 13. Without a
     * cached route it uses the straight distance.
     */
    static int remainingBlocks(Vec3 position) {
        if (destination == null) return 0;
        double distance = cachedPoints == null ? position.distanceTo(destination)
                : position.distanceTo(cachedPoints.get(cachedFirst)) + remainingLegs
                + cachedPoints.get(cachedPoints.size() - 1).distanceTo(destination);
        return (int) Math.ceil(distance);
    }

    public static String distanceLabel(ClientLevel world) {
        // Null unless world is the active level and both a mover and a destination are set.
        return world == null || world != level || mover == null || destination == null ? null
                : I18n.get("xaeroearth.navigation.distance_short", remainingBlocks(mover.position()));
    }

    /** Flat ring at the destination with a diamond floating above it. */
    private static void destinationMarker(Vec3 destination) {
        // The ring is 32 quads between radii 0.47 and 0.78, and the diamond is eight triangles
        // centred 1.25 above the ring, 0.42 wide and 0.6 tall each way. That makes 32*6 + 4*6 =
        // 216 vertices. Progress -2 sets these vertices apart from route vertices, whose progress
        // never goes negative.
        Vec3 center = destination.add(0.0, 0.22, 0.0);
        for (int i = 0; i < 32; i++) {
            double a = Math.PI * 2 * i / 32;
            double b = Math.PI * 2 * (i + 1) / 32;
            Vec3 u = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 v = new Vec3(Math.cos(b), 0.0, Math.sin(b));
            target.quad(center.add(u.scale(0.78)), center.add(u.scale(0.47)),
                    center.add(v.scale(0.47)), center.add(v.scale(0.78)), -2.0F, -2.0F);
        }
        Vec3 middle = center.add(0.0, 1.25, 0.0);
        Vec3 bottom = middle.add(0.0, -0.6, 0.0);
        Vec3 top = middle.add(0.0, 0.6, 0.0);
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2;
            double b = (i + 1) * Math.PI / 2;
            Vec3 left = middle.add(Math.cos(a) * 0.42, 0.0, Math.sin(a) * 0.42);
            Vec3 right = middle.add(Math.cos(b) * 0.42, 0.0, Math.sin(b) * 0.42);
            // Each pass adds one lower and one upper triangle; their side vectors are zero, so the
            // marker is never widened.
            target.vertex(bottom, -2.0F, 0.0F);
            target.vertex(left, -2.0F, 0.0F);
            target.vertex(right, -2.0F, 0.0F);
            target.vertex(top, -2.0F, 0.0F);
            target.vertex(right, -2.0F, 0.0F);
            target.vertex(left, -2.0F, 0.0F);
        }
    }

    /**
     * Drapes one piece over the ground using one sample per 0.16 horizontal blocks, at least two.
     * Each sample comes from a downward clip reaching 0.55 beyond the endpoints' heights. Example:
     * a 1-block piece gives ceil(6.25) = 7 sub-pieces. Endpoints within 0.01 in 3D draw nothing.
     */
    private static void segment(Mesh mesh, Vec3 from, Vec3 to, float begin, float end) {
        double length = WalkingRoute.horizontal(from, to);
        if (from.distanceToSqr(to) < 0.0001D) return;
        // A purely vertical piece gets +x as its direction, so beam still has a side axis.
        double dirX = length > 0.001 ? (to.x - from.x) / length : 1.0;
        double dirZ = length > 0.001 ? (to.z - from.z) / length : 0.0;
        int segments = Math.max(2, (int) Math.ceil(length / 0.16));
        double high = Math.max(from.y, to.y) + 0.55;
        double low = Math.min(from.y, to.y) - 0.55;

        Vec3 previous = groundEndpoint(from);
        int lastSample = 0;
        for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            Vec3 current = i == segments ? groundEndpoint(to) : groundSample(from.lerp(to, t), high, low);
            // A missed sample is skipped. The next sub-piece then spans the gap, with progress
            // starting from the last kept sample. The final sample is always kept because
            // groundEndpoint never returns null.
            if (current == null) continue;
            float start = begin + (end - begin) * lastSample / segments;
            float finish = begin + (end - begin) * i / segments;
            connectGround(mesh, previous, current, start, finish, dirX, dirZ);
            previous = current;
            lastSample = i;
        }
    }

    /**
     * Raises the feet to the top of any snow layer found from 0.45 above to 0.25 below them.
     */
    private static Vec3 groundEndpoint(Vec3 feet) {
        double surface = snowSurface(feet, feet.y + 0.45, feet.y - 0.25, feet.y);
        return new Vec3(feet.x, surface, feet.z);
    }

    private static Vec3 groundSample(Vec3 point, double high, double low) {
        BlockHitResult hit = level.clip(new ClipContext(new Vec3(point.x, high, point.z),
                new Vec3(point.x, low, point.z), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, mover));
        // Only hits on an upward-facing face count; sides and misses give null. Fluid.ANY lets
        // fluid surfaces stop the clip too.
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) return null;
        return new Vec3(point.x, snowSurface(point, high, low, hit.getLocation().y), point.z);
    }

    /**
     * Tries, in order: a direct piece, bridges via bridgeStep at rising heights, and then an
     * unchecked bridge 0.02 above the higher end if the area is loaded. In unloaded areas nothing
     * is drawn. Each outcome increments exactly one counter.
     */
    private static void connectGround(Mesh mesh, Vec3 from, Vec3 to, float begin, float end,
                                      double dirX, double dirZ) {
        if (traceClear(from, to)) {
            directSegments++;
            groundBeam(mesh, from, to, begin, end, dirX, dirZ);
            return;
        }
        double height = Math.max(from.y, to.y);
        // Tries the wide probe first, then the thin one at 0, 0.25 and 0.55 above the higher
        // endpoint. The || stops at the first bridge that fits.
        if (bridgeStep(mesh, from, to, height, begin, end, dirX, dirZ, TRACE_BODY)
                || bridgeStep(mesh, from, to, height, begin, end, dirX, dirZ, STEP_BODY)
                || bridgeStep(mesh, from, to, height + 0.25,
                begin, end, dirX, dirZ, STEP_BODY)
                || bridgeStep(mesh, from, to, height + 0.55, begin, end, dirX, dirZ, STEP_BODY)) {
            bridgedSegments++;
            return;
        }
        AABB bounds = STEP_BODY.move(from).minmax(STEP_BODY.move(to));
        if (!NavigationCollision.loaded(level, bounds)) {
            droppedUnloaded++;
        } else {
            fallbackSegments++;
            emitStepBridge(mesh, from, to, height + 0.02, begin, end, dirX, dirZ);
        }
    }

    /**
     * Emits a rise, span and drop bridge only if the probe can move straight up from from, across
     * at height and down to to, as reported by NavigationCollision.clear.
     */
    private static boolean bridgeStep(Mesh mesh, Vec3 from, Vec3 to, double height,
                                      float begin, float end, double dirX, double dirZ, AABB probe) {
        Vec3 aboveFrom = new Vec3(from.x, height, from.z);
        Vec3 aboveTo = new Vec3(to.x, height, to.z);
        if (!NavigationCollision.clear(level, mover, probe, from, aboveFrom)
                || !NavigationCollision.clear(level, mover, probe, aboveFrom, aboveTo)
                || !NavigationCollision.clear(level, mover, probe, aboveTo, to)) return false;
        emitStepBridge(mesh, from, to, height, begin, end, dirX, dirZ);
        return true;
    }

    /**
     * Splits begin..end across the three parts by their lengths. Example: rise 0.5, span 1.0 and
     * drop 0.5 over 0..4 give 0..1, 1..3 and 3..4. Parts shorter than 0.0001 are skipped.
     */
    private static void emitStepBridge(Mesh mesh, Vec3 from, Vec3 to, double height,
                                       float begin, float end, double dirX, double dirZ) {
        Vec3 aboveFrom = new Vec3(from.x, height, from.z);
        Vec3 aboveTo = new Vec3(to.x, height, to.z);
        double rise = from.distanceTo(aboveFrom);
        double span = aboveFrom.distanceTo(aboveTo);
        double drop = aboveTo.distanceTo(to);
        double total = rise + span + drop;
        if (total < 0.0001) return;
        float raised = begin + (end - begin) * (float) (rise / total);
        float lowered = end - (end - begin) * (float) (drop / total);
        if (rise > 0.0001) groundBeam(mesh, from, aboveFrom, begin, raised, dirX, dirZ);
        if (span > 0.0001) groundBeam(mesh, aboveFrom, aboveTo, raised, lowered, dirX, dirZ);
        if (drop > 0.0001) groundBeam(mesh, aboveTo, to, lowered, end, dirX, dirZ);
    }

    private static boolean traceClear(Vec3 from, Vec3 to) {
        return NavigationCollision.clear(level, mover, TRACE_BODY, from, to);
    }

    private static void groundBeam(Mesh mesh, Vec3 from, Vec3 to, float begin, float end,
                                   double dirX, double dirZ) {
        // The 0.16 lift matches the elbow centre in join, so elbows and ribbons share one plane.
        beam(mesh, from.add(0.0, 0.16, 0.0), to.add(0.0, 0.16, 0.0), begin, end, dirX, dirZ);
    }

    /**
     * Scans one block column downward from floor(top) to floor(bottom) and stops at the first snow
     * layer block. Its top is y + layers/8, never below ground. Example: 3 layers at y 64 give
     * 64.375. With no snow, ground is returned unchanged.
     */
    private static double snowSurface(Vec3 position, double top, double bottom, double ground) {
        int x = (int) Math.floor(position.x);
        int z = (int) Math.floor(position.z);
        int from = (int) Math.floor(top);
        int until = (int) Math.floor(bottom);
        for (int y = from; y >= until; y--) {
            BlockState state = level.getBlockState(new BlockPos(x, y, z));
            if (state.is(Blocks.SNOW)) {
                return Math.max(ground, y + state.getValue(SnowLayerBlock.LAYERS) / 8.0);
            }
        }
        return ground;
    }

    private static void beam(Mesh mesh, Vec3 a, Vec3 b, float begin, float end) {
        // Derives the fallback direction from the beam's own horizontal span, using +x for
        // vertical beams.
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        double length = Math.hypot(dx, dz);
        double dirX = length > 0.001 ? dx / length : 1.0;
        double dirZ = length > 0.001 ? dz / length : 0.0;
        beam(mesh, a, b, begin, end, dirX, dirZ);
    }

    private static void beam(Mesh mesh, Vec3 a, Vec3 b, float begin, float end,
                             double dirX, double dirZ) {
        // nx, nz is the horizontal perpendicular (refZ, -refX) scaled to HALF_WIDTH, the same
        // convention join uses.
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        double length = Math.hypot(dx, dz);
        double refX = length > 0.001 ? dx / length : dirX;
        double refZ = length > 0.001 ? dz / length : dirZ;
        double refLen = Math.hypot(refX, refZ);
        double nx = refLen > 0.001 ? refZ * HALF_WIDTH / refLen : HALF_WIDTH;
        double nz = refLen > 0.001 ? -refX * HALF_WIDTH / refLen : 0.0;

        // The side vectors are stored per vertex so write() can widen the flat ribbon.
        mesh.quad(a.add(nx, 0.0, nz), a.add(-nx, 0.0, -nz),
                b.add(-nx, 0.0, -nz), b.add(nx, 0.0, nz), begin, end, nx, nz);

        // The cross product of the side vector with the segment gives an axis perpendicular to
        // both, so the second quad stands across the flat one. With no horizontal extent, the
        // second quad is laid along the reference direction instead.
        if (length > 0.001) {
            Vec3 cross = new Vec3(nx, 0.0, nz).cross(b.subtract(a)).normalize().scale(HEIGHT);
            mesh.quad(a.add(cross), a.subtract(cross), b.subtract(cross), b.add(cross), begin, end);
        } else {
            double vx = refLen > 0.001 ? refX * HEIGHT / refLen : 0.0;
            double vz = refLen > 0.001 ? refZ * HEIGHT / refLen : HEIGHT;
            mesh.quad(a.add(vx, 0.0, vz), a.add(-vx, 0.0, -vz),
                    b.add(-vx, 0.0, -vz), b.add(vx, 0.0, vz), begin, end);
        }
    }

    /**
     * Fills the outer corner at at with one triangle. turn is the 2D cross product, and its sign
     * picks the side. Example: heading +x then +z gives turn 1 and edge offsets (0, -0.2) and
     * (0.2, 0), the outer edges of the two ribbons. Near-zero legs and straight continuations draw
     * nothing.
     */
    private static void join(Mesh mesh, Vec3 from, Vec3 at, Vec3 to, float along) {
        double a = WalkingRoute.horizontal(from, at);
        double b = WalkingRoute.horizontal(at, to);
        if (a < 0.01 || b < 0.01) return;
        double turn = (at.x - from.x) * (to.z - at.z) - (at.z - from.z) * (to.x - at.x);
        if (Math.abs(turn) < 0.001) return;

        double side = Math.copySign(HALF_WIDTH, turn);
        // Keep the filled elbow on the same surface-hugging display plane as both ribbons.
        Vec3 center = groundEndpoint(at).add(0.0, 0.16, 0.0);
        // The centre gets v 0 and no side vector; the edges get v 1 and their offsets, so widening
        // stretches the elbow along with the ribbons.
        mesh.vertex(center, along, 0.0F);
        double ax = (at.z - from.z) * side / a;
        double az = (from.x - at.x) * side / a;
        double bx = (to.z - at.z) * side / b;
        double bz = (at.x - to.x) * side / b;
        mesh.vertex(center.add(ax, 0.0, az), along, 1.0F, ax, az);
        mesh.vertex(center.add(bx, 0.0, bz), along, 1.0F, bx, bz);

    }

    /**
     * Keeps the destination and the marker, so remainingBlocks falls back to the straight
     * distance.
     */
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

    public record Diagnostics(int leadVertices, int tailVertices, int targetVertices,
                              long directSegments, long bridgedSegments, long fallbackSegments,
                              long droppedUnloaded) {}

    /**
     * Vertex counts per mesh plus the cumulative connectGround counters.
     */
    public static Diagnostics diagnostics() {
        return new Diagnostics(lead.count, tail.count, target.count,
                directSegments, bridgedSegments, fallbackSegments, droppedUnloaded);
    }

    public static int vertices(ClientLevel world) {
        // A caller sizing a buffer for write needs this count times STRIDE bytes.
        return level == world && level != null ? lead.count + tail.count + target.count : 0;
    }

    public static double mapWidth(MapCamera camera, int targetWidth) {
        // Otherwise the factor makes the ribbon's half-width about 2.5 output pixels, clamped to
        // 1..12. Example: 5 pixels per block gives 2.5 / (0.2 * 5) = 2.5.
        if (camera.mode().equals("street")) return 1.0;
        double blocksToPixels = camera.pixelsPerBlock() * targetWidth / camera.width();
        return Math.max(1.0, Math.min(12.0, 2.5 / (HALF_WIDTH * blocksToPixels)));
    }

    public static void write(ByteBuffer bytes, Vec3 camera, double width) {
        // Widening adds (width - 1) times each side vector, so the half-width becomes width *
        // HALF_WIDTH. ByteBuffer.putFloat throws BufferOverflowException if space runs out, and
        // flip readies the data for reading from the start.
        lead.write(bytes, camera, width - 1.0);
        tail.write(bytes, camera, width - 1.0);
        target.write(bytes, camera, 0.0);
        bytes.flip();
    }

    private static final class Mesh {
        /**
         * Growable vertex list, seven doubles each: position, progress u, side coordinate v, and
         * the side vector's x and z.
         */
        private static final int COMPONENTS = 7;
        /**
         * Starts with room for 512 vertices; reset keeps the array for reuse.
         */
        private double[] vertices = new double[512 * COMPONENTS];
        private int count;

        void reset() {
            count = 0;
        }

        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float begin, float end) {
            quad(a, b, c, d, begin, end, 0.0, 0.0);
        }

        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float begin, float end, double nx, double nz) {
            // a/d and b/c map to the -1/+1 side; local progress is an affine attribute.
            vertex(a, begin, -1.0F, nx, nz);
            vertex(b, begin, 1.0F, -nx, -nz);
            vertex(c, end, 1.0F, -nx, -nz);
            vertex(a, begin, -1.0F, nx, nz);
            vertex(c, end, 1.0F, -nx, -nz);
            vertex(d, end, -1.0F, nx, nz);
        }

        void vertex(Vec3 position, float u, float v) {
            vertex(position, u, v, 0.0, 0.0);
        }

        void vertex(Vec3 position, float u, float v, double sideX, double sideZ) {
            int index = count++ * COMPONENTS;
            // One doubling always suffices, since each call adds a single vertex.
            if (index + COMPONENTS > vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
            vertices[index] = position.x;
            vertices[index + 1] = position.y;
            vertices[index + 2] = position.z;
            vertices[index + 3] = u;
            vertices[index + 4] = v;
            vertices[index + 5] = sideX;
            vertices[index + 6] = sideZ;
        }

        void write(ByteBuffer bytes, Vec3 camera, double extraWidth) {
            for (int i = 0; i < count * COMPONENTS; i += COMPONENTS) {
                // Positions are made camera-relative before narrowing to float, which keeps
                // precision far from the world origin.
                bytes.putFloat((float) (vertices[i] - camera.x + extraWidth * vertices[i + 5]));
                bytes.putFloat((float) (vertices[i + 1] - camera.y));
                bytes.putFloat((float) (vertices[i + 2] - camera.z + extraWidth * vertices[i + 6]));
                bytes.putFloat((float) vertices[i + 3]);
                bytes.putFloat((float) vertices[i + 4]);
            }
        }
    }

    private NavigationTrace() {}
}

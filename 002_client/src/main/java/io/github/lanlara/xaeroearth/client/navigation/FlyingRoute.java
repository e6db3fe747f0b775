/*
 * Runs an incremental A* search over a 3D lattice of points spaced `grid` blocks apart around
 * `origin` (3 blocks, or 1 in water mode). It looks for a collision-free route to `goal`, which
 * lies at most 48 blocks along the straight line toward `destination`. Callers must call
 * `advance()` repeatedly; the `open` queue, `costs`, `expanded` and `frontier` persist between
 * calls. When it finishes it returns either a route to the goal or the best partial route, and
 * `path()` shortens either one into a few long, clear straight segments.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class FlyingRoute {
    /**
     * LEG caps how far `goal` sits from `origin`; SWEEP is the remaining distance under which a
     * node tries a direct line to the goal.
     */
    private static final double LEG = 48, SWEEP = 18;
    /**
     * Limit on expansions summed over every `advance()` call, not per call.
     */
    private static final int MAX_NODES = 1_800;
    record Plan(List<Vec3> steps, boolean arrives) {}
    private record Node(BlockPos cell, Vec3 point, Node parent, double traveled, double remaining) implements Comparable<Node> {
        /**
         * Weighting `remaining` by 1.15 favours nodes near the goal, trading path optimality for
         * fewer expansions.
         */
        @Override public int compareTo(Node other) { return Double.compare(traveled + remaining * 1.15, other.traveled + other.remaining * 1.15); }
    }
    private final ClientLevel world;
    private final Entity mover;
    private final AABB hull;
    private final int grid;
    private final boolean water;
    private final Vec3 origin, destination, goal;
    private final PriorityQueue<Node> open = new PriorityQueue<>();
    private final Map<BlockPos, Double> costs = new HashMap<>();
    private Node frontier;
    private int expanded;

    FlyingRoute(ClientLevel world, Entity mover, Vec3 origin, Vec3 destination) { this(world, mover, origin, destination, false); }
    FlyingRoute(ClientLevel world, Entity mover, Vec3 origin, Vec3 destination, boolean water) {
        this.world = world; this.mover = mover; this.water = water; this.grid = water ? 1 : 3; this.origin = origin; this.destination = destination;
        // Box relative to the entity's own position, so it can be moved to any sampled point;
        // slightly shrunk, then widened 0.1 horizontally.
        hull = mover.getBoundingBox().deflate(0.002).inflate(0.1, 0, 0.1).move(-mover.getX(), -mover.getY(), -mover.getZ());
        double distance = origin.distanceTo(destination);
        // With distance 120 the fraction is 48/120 = 0.4, so the goal is 48 blocks out; with
        // distance 30, min(1, 1.6) makes the goal the destination itself. Math.max avoids division
        // by zero.
        goal = origin.lerp(destination, Math.min(1, LEG / Math.max(0.001, distance)));
        // Cell ZERO maps to `origin`; every cell is a lattice offset in grid units.
        Node first = new Node(BlockPos.ZERO, origin, null, 0, origin.distanceTo(goal)); open.add(first); costs.put(first.cell, first.traveled);
    }

    Plan advance() {
        // Each call may spend about 2 ms or 16 nodes before yielding.
        long deadline = System.nanoTime() + 2_000_000L; int work = 0;
        while (!open.isEmpty() && expanded < MAX_NODES) {
            // A null return means "not finished, call again"; the `work > 0` test ensures each
            // call handles at least one node.
            if (work > 0 && (work >= 16 || System.nanoTime() >= deadline)) return null; Node here = open.remove();
            // Stale queue entries, superseded by a cheaper route to the same cell, are skipped
            // instead of removed.
            if (here.traveled > costs.getOrDefault(here.cell, Double.POSITIVE_INFINITY)) { work++; continue; }
            // The start node always tries a direct line. `arrives` is true only when the goal is
            // the destination itself (within 0.001 blocks).
            if ((here.parent == null || here.remaining <= SWEEP) && clear(here.point, goal)) return path(here, goal, goal.distanceToSqr(destination) < 1.0E-6);
            // Fallback target: the node nearest the destination that is at least 2 blocks closer
            // than the origin.
            if (here.parent != null && here.point.distanceTo(destination) + 2 < origin.distanceTo(destination)
                    && (frontier == null || here.point.distanceTo(destination) < frontier.point.distanceTo(destination))) frontier = here;
            expanded++;
            for (int dy = -1; dy <= 1; dy++) for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0 && dz == 0) continue;
                BlockPos cell = here.cell.offset(dx, dy, dz); Vec3 point = origin.add(cell.getX() * grid, cell.getY() * grid, cell.getZ() * grid);
                // Keeps the search inside a sphere of radius LEG + grid (51 blocks on land).
                if (point.distanceToSqr(origin) > (LEG + grid) * (LEG + grid)) continue;
                // Vertical steps cost an extra 0.12 to prefer level flight.
                double traveled = here.traveled + point.distanceTo(here.point) + Math.abs(dy) * 0.12;
                // The cost test comes first so the costlier collision check runs only for
                // improvements.
                if (traveled >= costs.getOrDefault(cell, Double.POSITIVE_INFINITY) || !clear(here.point, point)) continue;
                costs.put(cell, traveled); open.add(new Node(cell, point, here, traveled, point.distanceTo(goal)));
            }
            work++;
        }
        // When the search is exhausted or the cap is hit, this returns an empty non-arriving plan
        // unless some node made progress.
        return frontier == null ? new Plan(List.of(), false) : path(frontier, null, false);
    }

    /**
     * Builds the origin-to-end point list, then greedily merges it, starting from the origin. Each
     * kept point is the farthest later point that is within 18 blocks and clear; if none
     * qualifies, the next point is kept, so the loop always advances.
     */
    private Plan path(Node end, Vec3 finalPoint, boolean arrives) {
        ArrayList<Vec3> points = new ArrayList<>();
        if (finalPoint != null) points.add(finalPoint);
        // The root is excluded because its parent is null, and a node equal to `finalPoint` is
        // skipped so the goal is not listed twice.
        for (Node node = end; node.parent != null; node = node.parent) if (!node.point.equals(finalPoint)) points.add(node.point);
        Collections.reverse(points);
        ArrayList<Vec3> simplified = new ArrayList<>(); Vec3 anchor = origin;
        for (int i = 0; i < points.size();) {
            // Skip ahead to the farthest point reachable in a straight, short enough line
            int far = i;
            for (int j = i + 1; j < points.size(); j++) if (anchor.distanceToSqr(points.get(j)) <= 18 * 18 && clear(anchor, points.get(j))) far = j;
            anchor = points.get(far); simplified.add(anchor); i = far + 1;
        }
        return new Plan(List.copyOf(simplified), arrives);
    }

    /**
     * In water mode the segment is also sampled about every third of a block, ends included, 0.02
     * above each sample. A 2-block segment gives 6 intervals and 7 samples, and all of them must
     * be water.
     */
    boolean clear(Vec3 from, Vec3 to) {
        if (!NavigationCollision.clear(world, mover, hull, from, to)) return false;
        if (!water) return true;
        int checks = Math.max(1, (int) Math.ceil(from.distanceTo(to) * 3));
        for (int i = 0; i <= checks; i++) if (!SwimmingNavigation.waterAt(world, from.lerp(to, i / (double) checks).add(0, 0.02, 0))) return false;
        return true;
    }
}

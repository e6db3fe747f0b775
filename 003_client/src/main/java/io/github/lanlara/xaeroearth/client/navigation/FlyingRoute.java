/*
 * Runs an incremental weighted A* search over a lattice of cells around the origin toward a goal
 * placed at most LEG blocks along the line to the destination. The constructor seeds the queue and
 * cost map. Callers then repeat advance, which returns null while its per-call budget runs out and
 * a Plan once finished. path turns a parent chain into shortcut-merged waypoints, and clear gates
 * every edge and shortcut, adding a water test when water is set.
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
     * LEG bounds the goal distance and search radius. SWEEP is the longest shortcut, and also the
     * remaining estimate under which a direct hop to the goal is tried.
     */
    private static final double LEG = 48, SWEEP = 18;
    private static final int MAX_NODES = 1800;

    record Plan(List<Vec3> steps, boolean arrives) {}

    private record Node(BlockPos cell, Vec3 point, Node parent, double traveled, double remaining)
            implements Comparable<Node> {
        public int compareTo(Node other) {
            // Weighting the estimate by 1.15 favours nodes near the goal, trading slightly longer
            // routes for fewer expansions.
            return Double.compare(traveled + remaining * 1.15, other.traveled + other.remaining * 1.15);
        }
    }

    private final ClientLevel world;
    private final Entity mover;
    private final AABB hull;
    private final Vec3 origin, destination, goal;
    private final int grid;
    private final boolean water;
    private final PriorityQueue<Node> open = new PriorityQueue<>();
    private final Map<BlockPos, Double> costs = new HashMap<>();
    /**
     * Fallback target: the expanded node nearest the destination that is at least 2 blocks nearer
     * than the origin.
     */
    private Node frontier;
    private int expanded;

    FlyingRoute(ClientLevel world, Entity mover, Vec3 origin, Vec3 destination) {
        this(world, mover, origin, destination, false);
    }

    FlyingRoute(ClientLevel world, Entity mover, Vec3 origin, Vec3 destination, boolean water) {
        this.world = world;
        this.mover = mover;
        this.water = water;
        this.grid = water ? 1 : 3;
        this.origin = origin;
        this.destination = destination;
        hull = mover.m_142469_().m_82406_(0.002).m_82377_(0.1, 0, 0.1)
                .m_82386_(-mover.m_20185_(), -mover.m_20186_(), -mover.m_20189_());
        double distance = origin.m_82554_(destination);
        // A destination 100 blocks away gives fraction 0.48, so the goal lies 48 blocks along; one
        // 30 blocks away gives 1, so the goal is the destination. The 0.001 floor avoids dividing
        // by zero.
        goal = origin.m_165921_(destination, Math.min(1, LEG / Math.max(0.001, distance)));
        Node first = new Node(BlockPos.f_121853_, origin, null, 0, origin.m_82554_(goal));
        open.add(first);
        costs.put(first.cell, first.traveled);
    }

    Plan advance() {
        long deadline = System.nanoTime() + 2_000_000L;
        for (int work = 0; !open.isEmpty() && expanded < MAX_NODES; work++) {
            // The first pop always runs, so each call makes progress. Null means call again; the
            // queue and costs persist.
            if (work > 0 && (work >= 16 || System.nanoTime() >= deadline)) return null;
            Node here = open.remove();
            // A cell can be queued several times; entries costlier than its best recorded cost are
            // stale.
            if (here.traveled > costs.getOrDefault(here.cell, Double.POSITIVE_INFINITY)) continue;
            // arrives is true only when the goal coincides with the destination.
            if ((here.parent == null || here.remaining <= SWEEP) && clear(here.point, goal))
                return path(here, goal, goal.m_82557_(destination) < 0.000001);
            if (here.parent != null && here.point.m_82554_(destination) + 2 < origin.m_82554_(destination)
                    && (frontier == null || here.point.m_82554_(destination) < frontier.point.m_82554_(destination)))
                frontier = here;
            expanded++;
            for (int dy = -1; dy <= 1; dy++) for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0 && dz == 0) continue;
                BlockPos cell = here.cell.m_142082_(dx, dy, dz);
                // With grid 3, cell (1,0,-1) sits at origin plus (3,0,-3).
                Vec3 point = origin.m_82520_(cell.m_123341_() * grid, cell.m_123342_() * grid, cell.m_123343_() * grid);
                if (point.m_82557_(origin) > (LEG + grid) * (LEG + grid)) continue;
                // Each vertical step adds 0.12, so level routes win near-ties.
                double traveled = here.traveled + point.m_82554_(here.point) + Math.abs(dy) * 0.12;
                if (traveled >= costs.getOrDefault(cell, Double.POSITIVE_INFINITY) || !clear(here.point, point)) continue;
                costs.put(cell, traveled);
                open.add(new Node(cell, point, here, traveled, point.m_82554_(goal)));
            }
        }
        return frontier == null ? new Plan(List.of(), false) : path(frontier, null, false);
    }

    private Plan path(Node end, Vec3 finalPoint, boolean arrives) {
        ArrayList<Vec3> points = new ArrayList<>();
        if (finalPoint != null) points.add(finalPoint);
        for (Node node = end; node.parent != null; node = node.parent) {
            // The root is never added, and a node equal to finalPoint is skipped so it is not
            // listed twice.
            if (!node.point.equals(finalPoint)) points.add(node.point);
        }
        Collections.reverse(points);
        // Skip ahead to the farthest point reachable in a clear, short straight segment.
        ArrayList<Vec3> simplified = new ArrayList<>();
        Vec3 anchor = origin;
        for (int i = 0; i < points.size(); ) {
            int far = i;
            for (int j = i + 1; j < points.size(); j++) {
                // far ends as the highest qualifying index even past failing ones. If none
                // qualifies, point i is kept as is.
                if (anchor.m_82557_(points.get(j)) <= SWEEP * SWEEP && clear(anchor, points.get(j))) far = j;
            }
            anchor = points.get(far);
            simplified.add(anchor);
            i = far + 1;
        }
        return new Plan(List.copyOf(simplified), arrives);
    }

    boolean clear(Vec3 from, Vec3 to) {
        if (!NavigationCollision.clear(world, mover, hull, from, to)) {
            return false;
        }
        if (!water) {
            return true;
        }
        // Three samples per block: a 2-block segment is checked at 7 points, both ends included.
        int checks = Math.max(1, (int) Math.ceil(from.m_82554_(to) * 3));
        for (int i = 0; i <= checks; i++) {
            Vec3 sample = from.m_165921_(to, (double) i / checks);
            if (!SwimmingNavigation.waterAt(world, sample.m_82520_(0, 0.02, 0))) {
                return false;
            }
        }
        return true;
    }
}

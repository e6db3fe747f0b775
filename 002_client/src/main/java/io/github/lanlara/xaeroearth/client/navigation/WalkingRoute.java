/*
 * Plans a walking path for a client-side entity in time-limited slices, using only loaded terrain.
 * The constructor moves the chosen goal onto real ground and seeds a best-first search. Each
 * advance call first tries a straight, level shortcut of up to 64 blocks, then expands
 * neighbouring block columns within RADIUS of the start. It returns null while work remains and a
 * Plan when the route is done, when it gives up, or when it hands out a partial route. landings,
 * standing, traversable and flat share the footing and landing caches, which refreshFooting
 * empties; continueFrom starts a new route toward the same selected goal.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One instance holds the state of a single search, and each advance call resumes that state.
 */
final class WalkingRoute {
    /**
     * RADIUS limits how far, horizontally, an expanded column may lie from the start.
     * MAX_EXPANSIONS caps the nodes expanded across all slices; after that, advance returns the
     * best frontier found.
     */
    private static final int RADIUS = 80, MAX_EXPANSIONS = 10_000;
    private static final float EPSILON = 0.002F;
    /**
     * Largest downward step considered; surfaces more than 1.25 below the current feet are
     * ignored.
     */
    private static final double DROP = 1.25;

    /**
     * steps holds feet positions after the start; arrives means the last step reaches the goal;
     * waitingForChunks is set only for an empty result after unloaded terrain was met that
     * mattered.
     */
    record Plan(List<Vec3> steps, boolean arrives, boolean waitingForChunks) {
        Plan(List<Vec3> steps, boolean arrives) {
            this(steps, arrives, false);
        }
    }
    /**
     * MAX_MAPPED_HEIGHT_ERROR is the shortest horizontal length a non-arriving straight shortcut
     * may have. MAX_SHORTCUT caps a straight segment and the progress after which long routes
     * return early. STRAIGHT_SPAN is the piece length checked per shortcut step.
     */
    private static final double MAX_MAPPED_HEIGHT_ERROR = 8, MAX_SHORTCUT = 64, STRAIGHT_SPAN = 4;
    private static final long SLICE_NANOS = 2_000_000, URGENT_SLICE_NANOS = 4_000_000;
    private static final double CONTINUATION_TARGET_PROGRESS = 48;
    /**
     * Eight neighbour columns, followed by the mover's own column.
     */
    private static final int[][] DIRECTIONS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}, {0, 0}
    };
    private final ClientLevel level;
    private final Entity mover;
    private final AABB footprint;
    private final Vec3 start, selectedGoal, goal;
    /**
     * riseLimit is the larger of 1.25 and the mover's step height.
     */
    private final double initialEstimate, riseLimit;
    /**
     * Moves that pass close to one of these recorded steps are rejected by repeatsBlockedStep.
     */
    private final List<Edge> blockedSteps;

    record Edge(Vec3 from, Vec3 to) {
    }

    private record LandingProbe(double x, double y, double z) {
    }

    private record Node(Vec3 feet, Node parent, double cost, double estimate) implements Comparable<Node> {
        @Override
        public int compareTo(Node other) {
            // Orders by total cost plus estimate; on a tie, the node closer to the goal is removed
            // first.
            int order = Double.compare(cost + estimate, other.cost + other.estimate);
            return order == 0 ? Double.compare(estimate, other.estimate) : order;
        }
    }

    /**
     * open may hold outdated nodes, and costs keeps the best known cost for each exact feet
     * position. Lazy deletion in advance skips the outdated nodes.
     */
    private final PriorityQueue<Node> open = new PriorityQueue<>();
    private final Map<Vec3, Double> costs = new HashMap<>();
    private final Map<BlockPos, Boolean> safe = new HashMap<>();
    private final Map<LandingProbe, List<Vec3>> landingCache = new HashMap<>();
    /**
     * Best node whose estimate beat the start's by more than 0.75; partial routes end here.
     */
    private Node frontier;
    private int expanded, slices;
    private boolean checkedDirect, blockedByUnloaded;
    /**
     * Shortcut progress is kept in fields so a check cut off by the deadline resumes on the next
     * call.
     */
    private Vec3 straightTarget, straightProgress;
    private boolean straightArrives;
    private int straightSpan, straightSpans;

    WalkingRoute(ClientLevel level, Entity mover, AABB footprint, Vec3 start, Vec3 goal, List<Edge> blockedSteps) {
        this.level = level;
        this.mover = mover;
        this.footprint = footprint;
        // List.copyOf keeps an unmodifiable snapshot of the caller's edges.
        this.blockedSteps = List.copyOf(blockedSteps);
        this.riseLimit = Math.max(1.25D, NavigationPlatform.stepHeight(mover));
        this.start = start;
        this.selectedGoal = goal;
        // selectedGoal is kept unchanged so continueFrom can snap it again from a new start.
        this.goal = groundDestination(goal);
        this.initialEstimate = distance(start, this.goal);
        // An unloaded start is flagged so that an empty result reports waitingForChunks.
        if (!NavigationCollision.loaded(level, footprint.move(start))) {
            blockedByUnloaded = true;
        }
        Node first = new Node(start, null, 0, initialEstimate);
        open.add(first);
        costs.put(start, 0D);
    }

    WalkingRoute continueFrom(Vec3 end, List<Edge> blockedSteps) {
        return new WalkingRoute(level, mover, footprint, end, selectedGoal, blockedSteps);
    }

    Vec3 destination() {
        return goal;
    }

    /**
     * Builds the block under the target and uses >> 4 to find its chunk; if that chunk is missing,
     * the target is returned unchanged. Air goes to resolveAirColumn. Leaves, or snow on leaves,
     * go to groundBelow in the own column first and then in each neighbour.
     */
    private Vec3 groundDestination(Vec3 selected) {
        BlockPos ground = new BlockPos(
                Mth.floor(selected.x),
                Mth.floor(selected.y - EPSILON),
                Mth.floor(selected.z)
        );
        if (!level.getChunkSource().hasChunk(ground.getX() >> 4, ground.getZ() >> 4)) {
            return selected;
        }
        BlockState hit = level.getBlockState(ground);
        if (hit.isAir()) {
            return resolveAirColumn(selected);
        }
        if (!(hit.is(BlockTags.LEAVES)
                || hit.is(Blocks.SNOW) && level.getBlockState(ground.below()).is(BlockTags.LEAVES))) {
            return selected;
        }
        // A target on a tree canopy is moved down to the ground underneath or beside it.
        Vec3 canopy = groundBelow(selected);
        if (canopy != null) {
            return canopy;
        }
        for (int[] d : DIRECTIONS) {
            if (d[0] == 0 && d[1] == 0) {
                continue;
            }
            canopy = groundBelow(selected.add(d[0], 0, d[1]));
            if (canopy != null) {
                return canopy;
            }
        }
        return selected;
    }

    /**
     * Casts a ray 8 blocks straight down, against colliders and any fluid. It accepts a landing
     * from 0.11 below the hit up to EPSILON above it; for a hit at 64.0, a landing at 63.9 passes.
     */
    private Vec3 resolveAirColumn(Vec3 selected) {
        BlockHitResult hit = level.clip(new ClipContext(
                selected,
                selected.add(0, -8, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                mover
        ));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return selected;
        }
        Vec3 shape = hit.getLocation();
        for (Vec3 feet : landings(selected.x, selected.z, shape.y)) {
            if (feet.y <= shape.y + EPSILON && feet.y >= shape.y - 0.11D) {
                return feet;
            }
        }
        return selected;
    }

    /**
     * Probes from 2 down to 24 blocks below the target, one block at a time. At each level it
     * keeps the highest landing strictly below the target whose support, looked at under a snow
     * layer, is not air, leaves or logs. The first level that yields one wins, so higher ground is
     * preferred.
     */
    private Vec3 groundBelow(Vec3 selected) {
        for (double y = selected.y - 2D; y >= selected.y - 24D; y -= 1D) {
            Vec3 nearestBelow = null;
            for (Vec3 feet : landings(selected.x, selected.z, y)) {
                BlockPos block = new BlockPos(Mth.floor(feet.x), Mth.floor(feet.y - EPSILON), Mth.floor(feet.z));
                BlockState support = level.getBlockState(block);
                if (support.is(Blocks.SNOW)) {
                    support = level.getBlockState(block.below());
                }
                if (!support.isAir()
                        && !support.is(BlockTags.LEAVES)
                        && !support.is(BlockTags.LOGS)
                        && !(feet.y >= selected.y - EPSILON)
                        && (nearestBelow == null || feet.y > nearestBelow.y)) {
                    nearestBelow = feet;
                }
            }
            if (nearestBelow != null) {
                return nearestBelow;
            }
        }
        return null;
    }

    Plan advance() {
        return advance(false, false);
    }

    /**
     * Urgent calls get 4 ms and 320 queue pops instead of 2 ms and 160; the expansion cap still
     * applies across calls.
     */
    Plan advance(boolean continuationMode, boolean urgent) {
        long deadline = System.nanoTime() + (urgent ? URGENT_SLICE_NANOS : SLICE_NANOS);
        int workLimit = urgent ? 320 : 160;
        // While the shortcut check is unfinished, null is returned; a found shortcut is returned
        // as the whole plan.
        if (!checkedDirect) {
            Plan direct = advanceStraight(deadline);
            if (direct != null || !checkedDirect) {
                return direct;
            }
            if (System.nanoTime() >= deadline) {
                return null;
            }
        }
        slices++;
        int work = 0;
        // The deadline is checked only after the first pop, so each call expands at least one
        // node.
        while (!open.isEmpty() && expanded < MAX_EXPANSIONS && work++ < workLimit) {
            if (work > 1 && System.nanoTime() >= deadline) {
                // Out of time for this slice: hand out a partial route if enough progress was made.
                if (frontier != null) {
                    // Progress is how much closer the frontier is than the start; for example, an
                    // estimate of 100 falling to 90 gives 10. An urgent call would then accept a
                    // path cost of up to 30.
                    double progress = initialEstimate - frontier.estimate;
                    boolean continuationProgress = continuationMode
                            && progress >= CONTINUATION_TARGET_PROGRESS;
                    if (urgent && progress >= 4D && frontier.cost <= 3D * progress) {
                        return plan(frontier, false);
                    }
                    // A normal call hands out a partial route only after eight slices, at least 8
                    // blocks of progress, and a cost within 2.5 times that progress.
                    if (!continuationMode && slices >= 8 && progress >= 8D
                            && frontier.cost <= 2.5D * progress) {
                        return plan(frontier, false);
                    }
                    if (continuationProgress && frontier.cost <= 2.5D * progress) {
                        return plan(frontier, false);
                    }
                }
                return null;
            }
            Node current = open.remove();
            // The node is outdated: a cheaper path to the same feet position was queued later.
            if (current.cost > costs.getOrDefault(current.feet, Double.POSITIVE_INFINITY)) {
                continue;
            }
            Vec3 from = current.feet;
            double distanceToGoal = horizontal(from, goal);
            // Within 1.75 vertically and 1.5 horizontally of the goal, the search tries to finish
            // directly.
            if (Math.abs(from.y - goal.y) <= 1.75D && distanceToGoal <= 1.5D) {
                if (distanceToGoal < 0.35D && standing(from)) {
                    return plan(current, true);
                }
                Vec3 direct = null;
                // Keeps the traversable goal-column landing with the smallest height error; worse
                // or equal candidates are skipped before the costly traversable check.
                for (Vec3 candidate : landings(goal.x, goal.z, from.y)) {
                    double verticalError = Math.abs(candidate.y - goal.y);
                    if (verticalError > 1.75D
                            || direct != null && verticalError >= Math.abs(direct.y - goal.y)) {
                        continue;
                    }
                    if (traversable(from, candidate)) {
                        direct = candidate;
                    }
                }
                if (direct != null) {
                    return plan(new Node(direct, current, current.cost + distanceToGoal, 0D), true);
                }
            }
            // Once a route longer than RADIUS has gained 64 blocks, it returns at once so the
            // caller can continue from there.
            if (current.parent != null && current.estimate < initialEstimate - 0.75D
                    && (frontier == null || current.estimate < frontier.estimate)) {
                frontier = current;
                if (horizontal(start, goal) > RADIUS
                        && initialEstimate - current.estimate >= MAX_SHORTCUT) {
                    return plan(current, false);
                }
            }
            expanded++;
            for (int[] delta : DIRECTIONS) {
                // Staying in the same column is only tried from the starting node.
                if (current.parent != null && delta[0] == 0 && delta[1] == 0) {
                    continue;
                }
                // Targets are neighbour column centres; from x = 10.3 with delta +1, targetX is
                // 11.5.
                double targetX = Math.floor(from.x) + 0.5D + delta[0];
                double targetZ = Math.floor(from.z) + 0.5D + delta[1];
                if (Math.hypot(targetX - start.x, targetZ - start.z) > RADIUS) {
                    continue;
                }
                List<Vec3> candidates = landings(targetX, targetZ, from.y);
                // No landing because of unloaded terrain marks the search, but only for steps that
                // count toward the goal.
                if (candidates.isEmpty()
                        && isRelevantUnloadedStep(from, targetX, targetZ, current.parent == null)) {
                    blockedByUnloaded = true;
                }
                for (Vec3 candidate : candidates) {
                    double height = candidate.y - from.y;
                    // Climbs above 0.55 add 1.6 per block of height, and other height changes add
                    // 0.65. One block across and one up costs 2.6; one across and one down costs
                    // 1.65.
                    double distance = horizontal(from, candidate) + Math.abs(height) * (height > 0.55D ? 1.6D : 0.65D);
                    double nextCost = current.cost + distance;
                    // The cost test comes first so that traversable, which scans collisions, runs
                    // only for improvements.
                    if (nextCost >= costs.getOrDefault(candidate, Double.POSITIVE_INFINITY)) {
                        continue;
                    }
                    if (!traversable(from, candidate)) {
                        continue;
                    }
                    costs.put(candidate, nextCost);
                    open.add(new Node(candidate, current, nextCost, distance(candidate, goal)));
                }
            }
        }
        // The work limit, not the search, ended this slice; an urgent call may still hand out a
        // frontier with 4 blocks of progress.
        if (!open.isEmpty() && expanded < MAX_EXPANSIONS) {
            if (urgent && frontier != null && initialEstimate - frontier.estimate >= 4D) {
                return plan(frontier, false);
            }
            return null;
        }
        // The queue is empty or the cap was reached, so the best partial route is returned, if one
        // exists.
        return frontier == null ? new Plan(List.of(), false, blockedByUnloaded) : plan(frontier, false);
    }

    /**
     * Aims at the goal, or at the point 64 blocks toward it, cut back to the loaded part of the
     * line. The target must be a landing at exactly the start height, and a non-arriving one must
     * be at least 8 blocks away. It then checks level walking piece by piece until the deadline.
     */
    private Plan advanceStraight(long deadline) {
        if (straightTarget == null) {
            double distance = horizontal(start, goal);
            Vec3 requested = distance <= MAX_SHORTCUT ? goal : start.lerp(goal, MAX_SHORTCUT / distance);
            Vec3 target = loadedStraightPrefix(requested);
            straightArrives = distance <= MAX_SHORTCUT && target.equals(requested);
            if (straightArrives || horizontal(start, target) >= MAX_MAPPED_HEIGHT_ERROR) {
                for (Vec3 candidate : landings(target.x, target.z, start.y)) {
                    if (Math.abs(candidate.y - start.y) <= EPSILON
                            && !(straightArrives && Math.abs(candidate.y - goal.y) > 1.75D)
                            && !repeatsBlockedStep(start, candidate)) {
                        straightTarget = candidate;
                        straightProgress = start;
                        // For example, a 10-block target gives ceil(2.5), which is 3 pieces.
                        straightSpans = Math.max(1, (int) Math.ceil(
                                horizontal(start, candidate) / STRAIGHT_SPAN));
                        break;
                    }
                }
            }
        }
        if (straightTarget == null) {
            checkedDirect = true;
            return null;
        }
        do {
            // The last piece ends on the target itself rather than on an interpolated point.
            Vec3 next = straightSpan + 1 == straightSpans
                    ? straightTarget
                    : start.lerp(straightTarget, (straightSpan + 1D) / straightSpans);
            // A failed piece ends the shortcut for good, and advance falls back to the search.
            if (!flat(straightProgress, next)) {
                checkedDirect = true;
                return null;
            }
            straightProgress = next;
            straightSpan++;
            if (straightSpan == straightSpans) {
                checkedDirect = true;
                return new Plan(List.of(straightTarget), straightArrives);
            }
        } while (System.nanoTime() < deadline);
        return null;
    }

    /**
     * Walks toward requested at start height in STRAIGHT_SPAN pieces. It returns the last point
     * whose swept box from the previous point is loaded.
     */
    private Vec3 loadedStraightPrefix(Vec3 requested) {
        int spans = Math.max(1, (int) Math.ceil(horizontal(start, requested) / STRAIGHT_SPAN));
        Vec3 previous = start;
        AABB previousFootprint = footprint.move(start);
        for (int index = 1; index <= spans; index++) {
            Vec3 candidate = index == spans ? requested : start.lerp(requested, (double) index / spans);
            AABB candidateFootprint = footprint.move(candidate.x, start.y, candidate.z);
            if (!loaded(previousFootprint.minmax(candidateFootprint))) {
                return previous;
            }
            previous = candidate;
            previousFootprint = candidateFootprint;
        }
        return requested;
    }

    /**
     * Collects the parent chain without the root start, then merges it greedily. From each anchor,
     * it extends while points stay within 64 blocks and at the anchor's height, then halves the
     * span until flat succeeds. The local start shadows the field and serves as the moving anchor.
     */
    private Plan plan(Node end, boolean arrives) {
        ArrayDeque<Vec3> stack = new ArrayDeque<>();
        for (Node node = end; node.parent != null; node = node.parent) {
            stack.addFirst(node.feet);
        }
        // With fewer than two points, there is nothing to merge.
        if (stack.size() < 2) {
            return new Plan(List.copyOf(stack), arrives);
        }
        List<Vec3> dense = new ArrayList<>(stack);
        List<Vec3> simplified = new ArrayList<>();
        Vec3 start = this.start;
        for (int index = 0; index < dense.size(); ) {
            int end2 = index;
            while (end2 + 1 < dense.size()
                    && horizontal(start, dense.get(end2 + 1)) <= MAX_SHORTCUT
                    && Math.abs(start.y - dense.get(end2 + 1).y) <= EPSILON) {
                end2++;
            }
            // When halving reaches index, that next point is kept even without a flat check.
            while (end2 > index && !flat(start, dense.get(end2))) {
                end2 = index + (end2 - index) / 2;
            }
            start = dense.get(end2);
            simplified.add(start);
            index = end2 + 1;
        }
        return new Plan(List.copyOf(simplified), arrives);
    }

    /**
     * Searches for surfaces from DROP below to riseLimit above currentY. Unloaded regions return
     * an empty list, which is not cached, so a later call retries once the chunks arrive.
     */
    List<Vec3> landings(double x, double z, double currentY) {
        AABB moved = footprint.move(x, currentY, z);
        AABB region = new AABB(moved.minX, currentY - DROP - EPSILON, moved.minZ, moved.maxX,
                currentY + riseLimit + EPSILON, moved.maxZ);
        if (!loaded(region)) {
            return List.of();
        }
        return landingCache.computeIfAbsent(new LandingProbe(x, currentY, z),
                key -> probeLandings(key, region));
    }

    /**
     * Each collision box that overlaps the footprint horizontally gives its top as a candidate
     * height. Water blocks with no water above give a surface candidate. Only positions where
     * standing holds are kept, and duplicates are skipped.
     */
    private List<Vec3> probeLandings(LandingProbe key, AABB region) {
        List<Vec3> candidates = new ArrayList<>(3);
        for (VoxelShape shape : level.getBlockCollisions(mover, region)) {
            for (AABB box : shape.toAabbs()) {
                double top = box.maxY;
                if (top < key.y - DROP || top > key.y + riseLimit || box.maxX <= region.minX
                        || box.minX >= region.maxX || box.maxZ <= region.minZ
                        || box.minZ >= region.maxZ) {
                    continue;
                }
                Vec3 feet = new Vec3(key.x, top, key.z);
                if (!candidates.contains(feet) && standing(feet)) {
                    candidates.add(feet);
                }
            }
        }
        int columnX = Mth.floor(key.x);
        int columnZ = Mth.floor(key.z);
        // Scans the column from the top of the rise range down to one block below the drop range.
        for (int y = Mth.floor(key.y + riseLimit); y >= Mth.floor(key.y - DROP) - 1; y--) {
            BlockPos pos = new BlockPos(columnX, y, columnZ);
            FluidState fluid = level.getFluidState(pos);
            if (!fluid.is(FluidTags.WATER) || level.getFluidState(pos.above()).is(FluidTags.WATER)) {
                continue;
            }
            // Feet are placed 0.10 below the water surface.
            double top = y + fluid.getHeight(level, pos) - 0.10D;
            if (top < key.y - DROP || top > key.y + riseLimit) {
                continue;
            }
            Vec3 feet = new Vec3(key.x, top, key.z);
            if (!candidates.contains(feet) && standing(feet)) {
                candidates.add(feet);
            }
        }
        return candidates;
    }

    /**
     * The box must be loaded and empty and the footing safe, and the feet must be in water or have
     * a collision within 0.06 below.
     */
    boolean standing(Vec3 feet) {
        AABB box = footprint.move(feet);
        return clear(box)
                && safeFooting(box, feet.y)
                && (inWater(feet) || level.getBlockCollisions(mover, box.move(0, -0.06D, 0)).iterator().hasNext());
    }

    /**
     * Rejects height changes beyond the limits and unstandable ends. It also rejects leaving water
     * deeper than 0.4 for feet over 0.65 above the surface. Level moves use flat; others are swept
     * vertically and then horizontally at the higher height.
     */
    boolean traversable(Vec3 from, Vec3 to) {
        double rise = to.y - from.y;
        if (rise > riseLimit || rise < -DROP || !standing(to)) {
            return false;
        }
        if (inWater(from) && !inWater(to)) {
            double waterTop = waterSurfaceY(from);
            if (Double.isFinite(waterTop)
                    && waterDepthAt(from, waterTop) > 0.4D
                    && to.y > waterTop + 0.65D) {
                return false;
            }
        }
        if (Math.abs(rise) <= EPSILON) {
            return flat(from, to);
        }
        if (repeatsBlockedStep(from, to)) {
            return false;
        }
        // Going from 64 to 65, the mover rises to 65 in place, then moves across at 65. Going
        // down, it moves across at the start height, then drops.
        double y = Math.max(from.y, to.y);
        Vec3 a = new Vec3(from.x, y, from.z);
        Vec3 b = new Vec3(to.x, y, to.z);
        return clear(footprint.move(from).minmax(footprint.move(a)))
                && clear(footprint.move(to).minmax(footprint.move(b)))
                && NavigationCollision.clear(level, mover, footprint, a, b);
    }

    /**
     * Requires equal heights, a clear sweep and support at every sample along the way.
     */
    boolean flat(Vec3 from, Vec3 to) {
        if (Math.abs(to.y - from.y) > EPSILON || repeatsBlockedStep(from, to)) {
            return false;
        }
        return NavigationCollision.clear(level, mover, footprint, from, to)
                && supported(from, to);
    }

    /**
     * True when the waypoint is higher than a plain step but within riseLimit, and a landing at
     * its height, at most 1 block ahead toward it, can be traversed.
     */
    boolean climbAhead(Vec3 from, Vec3 waypoint) {
        double rise = waypoint.y - from.y;
        if (rise <= NavigationPlatform.stepHeight(mover) + EPSILON || rise > riseLimit) {
            return false;
        }
        double distance = horizontal(from, waypoint);
        if (distance < EPSILON) {
            return false;
        }
        double probe = Math.min(distance, 1D);
        double x = from.x + (waypoint.x - from.x) * probe / distance;
        double z = from.z + (waypoint.z - from.z) * probe / distance;
        for (Vec3 landing : landings(x, z, from.y)) {
            if (Math.abs(landing.y - waypoint.y) <= EPSILON && traversable(from, landing)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at blocked edges that start within 0.8 of from. Each edge's end is projected onto
     * the attempted move, and a projection in (0, 1] lying within 0.25 of that end matches. A move
     * from (0,0,0) to (2,0,0) matches a blocked end at (1,0,0.2).
     */
    private boolean repeatsBlockedStep(Vec3 from, Vec3 to) {
        Vec3 attempted = to.subtract(from);
        double attemptedLength = attempted.lengthSqr();
        if (attemptedLength < 0.0001D) {
            return false;
        }
        for (Edge blocked : blockedSteps) {
            if (from.distanceToSqr(blocked.from) >= 0.8D * 0.8D) {
                continue;
            }
            double progress = blocked.to.subtract(from).dot(attempted) / attemptedLength;
            if (progress <= 0D || progress > 1D) {
                continue;
            }
            if (from.lerp(to, progress).distanceToSqr(blocked.to) < 0.0625D) {
                return true;
            }
        }
        return false;
    }

    private boolean supported(Vec3 from, Vec3 to) {
        // Samples every 0.24 blocks, excluding from; a 1-block move checks 5 points.
        int samples = Math.max(1, (int) Math.ceil(horizontal(from, to) / 0.24D));
        for (int index = 1; index <= samples; index++) {
            Vec3 point = from.lerp(to, (double) index / samples);
            AABB box = footprint.move(point);
            if (!safeFooting(box, point.y)
                    || !inWater(point)
                    && !level.getBlockCollisions(mover, box.move(0, -0.06D, 0)).iterator().hasNext()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks every block under the footprint's horizontal extent, from 0.06 below the feet up to
     * feet level. Each result is cached per position in safe.
     */
    private boolean safeFooting(AABB box, double feetY) {
        int vertical = (int) Math.floor(feetY + EPSILON);
        int lowest = (int) Math.floor(feetY - 0.06D);
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++) {
            for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                for (int y = lowest; y <= vertical; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!safe.computeIfAbsent(pos, this::safeBlock)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean safeBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A block's fluid must be absent or water, and the listed harmful blocks are refused.
        return (state.getFluidState().isEmpty() || state.getFluidState().is(FluidTags.WATER))
                && !state.is(Blocks.FIRE)
                && !state.is(Blocks.SOUL_FIRE)
                && !state.is(Blocks.POWDER_SNOW)
                && !state.is(Blocks.MAGMA_BLOCK)
                && !state.is(Blocks.CAMPFIRE)
                && !state.is(Blocks.SOUL_CAMPFIRE)
                && !state.is(Blocks.CACTUS)
                && !state.is(Blocks.SWEET_BERRY_BUSH);
    }

    private boolean inWater(Vec3 feet) {
        return level.getFluidState(new BlockPos(Mth.floor(feet.x), Mth.floor(feet.y + 0.02D), Mth.floor(feet.z)))
                .is(FluidTags.WATER);
    }

    /**
     * Climbs through at most three water blocks above the feet and returns the top one's surface
     * height. It returns NaN when the feet are not in water.
     */
    private double waterSurfaceY(Vec3 feet) {
        int x = Mth.floor(feet.x);
        int y = Mth.floor(feet.y + 0.02D);
        int z = Mth.floor(feet.z);
        BlockPos pos = new BlockPos(x, y, z);
        FluidState fluid = level.getFluidState(pos);
        if (!fluid.is(FluidTags.WATER)) {
            return Double.NaN;
        }
        for (int index = 0; index < 3; index++) {
            BlockPos above = pos.above();
            FluidState aboveFluid = level.getFluidState(above);
            if (!aboveFluid.is(FluidTags.WATER)) {
                break;
            }
            pos = above;
            fluid = aboveFluid;
        }
        return pos.getY() + fluid.getHeight(level, pos);
    }

    /**
     * Water below the block under the surface counts as a fixed depth of 2. Otherwise, the floor
     * is the highest collision top under the footprint in that block, or the block's bottom if
     * there is none.
     */
    private double waterDepthAt(Vec3 feet, double waterTop) {
        int x = Mth.floor(feet.x);
        int y = Mth.floor(waterTop - 0.01D);
        int z = Mth.floor(feet.z);
        BlockPos below = new BlockPos(x, y - 1, z);
        if (level.getFluidState(below).is(FluidTags.WATER)) {
            return 2D;
        }
        AABB box = footprint.move(feet.x, y, feet.z);
        double floor = y;
        for (VoxelShape shape : level.getBlockCollisions(mover,
                new AABB(box.minX, y, box.minZ, box.maxX, waterTop, box.maxZ))) {
            for (AABB collision : shape.toAabbs()) {
                if (collision.maxY <= waterTop && collision.maxY > floor) {
                    floor = collision.maxY;
                }
            }
        }
        return waterTop - floor;
    }

    /**
     * Unloaded space counts as blocked.
     */
    private boolean clear(AABB box) {
        return loaded(box) && !level.getBlockCollisions(mover, box).iterator().hasNext();
    }

    private boolean loaded(AABB box) {
        return NavigationCollision.loaded(level, box);
    }

    /**
     * Only an unloaded step toward the goal counts. The first expansion allows up to 0.5 farther
     * away, and later steps must gain 0.05. The mover must also be able to reach the loaded edge
     * in that direction.
     */
    private boolean isRelevantUnloadedStep(Vec3 from, double x, double z, boolean initialExpansion) {
        AABB moved = footprint.move(x, from.y, z);
        AABB region = new AABB(
                moved.minX, from.y - DROP - EPSILON, moved.minZ,
                moved.maxX, from.y + riseLimit + EPSILON, moved.maxZ
        );
        if (NavigationCollision.loaded(level, region)) {
            return false;
        }
        double currentGoalDistance = Math.hypot(goal.x - from.x, goal.z - from.z);
        double candidateGoalDistance = Math.hypot(goal.x - x, goal.z - z);
        if (initialExpansion
                ? candidateGoalDistance > currentGoalDistance + 0.5D
                : candidateGoalDistance >= currentGoalDistance - 0.05D) {
            return false;
        }
        return canReachLoadedBoundary(from, x, z);
    }

    private boolean canReachLoadedBoundary(Vec3 from, double x, double z) {
        // Tries samples at 45% and then 25% of the way. Unloaded samples are skipped, and if both
        // are unloaded the answer is true.
        for (double fraction : new double[] {0.45D, 0.25D}) {
            double sampleX = Mth.lerp(fraction, from.x, x);
            double sampleZ = Mth.lerp(fraction, from.z, z);
            Vec3 flatSample = new Vec3(sampleX, from.y, sampleZ);
            if (!NavigationCollision.loaded(level, footprint.move(flatSample))) {
                continue;
            }
            if (NavigationCollision.clear(level, mover, footprint, from, flatSample)) {
                return true;
            }
            // A blocked level sweep falls back to a path raised by riseLimit, and its result is
            // final without trying the smaller fraction.
            Vec3 raisedStart = new Vec3(from.x, from.y + riseLimit, from.z);
            Vec3 raisedSample = new Vec3(sampleX, from.y + riseLimit, sampleZ);
            return NavigationCollision.loaded(level, footprint.move(raisedSample))
                    && clear(footprint.move(from).minmax(footprint.move(raisedStart)))
                    && NavigationCollision.clear(level, mover, footprint, raisedStart, raisedSample);
        }
        return true;
    }

    /**
     * Only the terrain caches are emptied; queued nodes and costs keep their earlier values.
     */
    void refreshFooting() {
        safe.clear();
        landingCache.clear();
    }

    private static double distance(Vec3 a, Vec3 b) {
        return Math.hypot(horizontal(a, b), a.y - b.y);
    }

    static double horizontal(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }
}

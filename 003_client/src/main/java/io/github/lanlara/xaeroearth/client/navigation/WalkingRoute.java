/*
 * Plans a walking path for an entity toward a selected goal in the client level, doing a bounded
 * amount of work per call so callers keep calling advance while it returns null. Each search first
 * tries one level straight shortcut, checked span by span across calls. If that fails, it runs a
 * best-first search over standing positions found by landings, with open and costs holding the
 * search state. Partial plans toward the best frontier node are returned once progress thresholds
 * are met. Blocked edges are avoided, and footing and landing probes are memoized until
 * refreshFooting clears them.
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
 * Best-first search across walkable block support. Vertical travel adds cost,
 * weighted more heavily for rises above half a block than for small rises and drops.
 */
final class WalkingRoute {
    /**
     * Horizontal limit from start for neighbour candidates; when the goal itself lies farther than
     * this, the search may also stop early once it has made MAX_SHORTCUT of progress.
     */
    private static final int RADIUS = 80;
    /**
     * Cap on total node expansions across all calls; once it is reached, advance returns the
     * frontier plan or an empty one.
     */
    private static final int MAX_EXPANSIONS = 10000;
    /**
     * Tolerance for treating two heights as equal, and for probing just below the feet.
     */
    private static final float EPSILON = 0.002F;
    /**
     * Largest downward step allowed, and also the lower bound for riseLimit.
     */
    private static final double DROP = 1.25;
    /**
     * Used only as the minimum horizontal length a truncated straight shortcut must have before it
     * is tried.
     */
    private static final double MAX_MAPPED_HEIGHT_ERROR = 8.0;
    /**
     * Caps the straight shortcut length, each merged segment in plan, and the progress that
     * triggers an early return for far goals.
     */
    private static final double MAX_SHORTCUT = 64.0;
    /**
     * Length of each straight segment checked; for example, a 10-block shortcut gives ceil(2.5) =
     * 3 spans.
     */
    private static final double STRAIGHT_SPAN = 4.0;
    /**
     * Time budgets per advance call: 2 ms normally and 4 ms when urgent.
     */
    private static final long SLICE_NANOS = 2_000_000L;
    private static final long URGENT_SLICE_NANOS = 4_000_000L;
    private static final double CONTINUATION_TARGET_PROGRESS = 48.0;

    /**
     * Eight neighbours plus {0,0}, which the search only takes from the root node and
     * groundDestination skips.
     */
    private static final int[][] DIRECTIONS = {
            {1,0},{-1,0},{0,1},{0,-1},{1,1},{-1,1},{1,-1},{-1,-1},{0,0}
    };

    private final ClientLevel level;
    private final Entity mover;
    private final AABB footprint;
    private final Vec3 start;
    /**
     * The goal as passed in, kept so continueFrom can regrounded it; goal holds the grounded
     * version.
     */
    private final Vec3 selectedGoal;
    private final Vec3 goal;
    private final double initialEstimate;
    /**
     * Highest allowed rise per step; never below DROP.
     */
    private final double riseLimit;
    /**
     * Edges that must not be repeated; any step passing close to one is rejected by
     * repeatsBlockedStep.
     */
    private final List<Edge> blockedSteps;

    /**
     * May hold several entries for one position; those costlier than the recorded cost are skipped
     * on removal.
     */
    private final PriorityQueue<Node> open = new PriorityQueue<>();
    private final Map<Vec3, Double> costs = new HashMap<>();
    private final Map<BlockPos, Boolean> safe = new HashMap<>();
    private final Map<LandingProbe, List<Vec3>> landingCache = new HashMap<>();
    /**
     * Node with the smallest remaining estimate seen so far, used for partial plans.
     */
    private Node frontier;
    private int expanded;
    private int slices;
    private boolean checkedDirect;

    /**
     * Reported as waitingForChunks only when the search ends with no frontier.
     */
    private boolean blockedByUnloaded;
    /**
     * State of the straight shortcut, advanced one span at a time and resumed across calls until
     * checkedDirect is set.
     */
    private Vec3 straightTarget;
    private Vec3 straightProgress;
    private boolean straightArrives;
    private int straightSpan;
    private int straightSpans;

    /**
     * Steps exclude the start position; arrives tells whether the last step reaches the goal.
     */
    record Plan(List<Vec3> steps, boolean arrives, boolean waitingForChunks) {
        Plan(List<Vec3> steps, boolean arrives) {
            this(steps, arrives, false);
        }
    }

    record Edge(Vec3 from, Vec3 to) {
    }

    private record LandingProbe(double x, double y, double z) {
    }

    /**
     * Ordered by cost plus estimate, with ties going to the smaller estimate so nodes nearer the
     * goal are expanded first.
     */
    private record Node(Vec3 feet, Node parent, double cost, double estimate) implements Comparable<Node> {
        @Override
        public int compareTo(Node other) {
            int order = Double.compare(cost + estimate, other.cost + other.estimate);
            return order == 0 ? Double.compare(estimate, other.estimate) : order;
        }
    }

    WalkingRoute(ClientLevel level, Entity mover, AABB footprint, Vec3 start, Vec3 goal, List<Edge> blockedSteps) {
        this.level = level;
        this.mover = mover;
        this.footprint = footprint;
        // Copied so later changes to the caller's list do not affect this search.
        this.blockedSteps = List.copyOf(blockedSteps);
        this.riseLimit = Math.max(DROP, NavigationPlatform.stepHeight(mover));
        this.start = start;
        this.selectedGoal = goal;
        this.goal = groundDestination(goal);
        initialEstimate = distance(start, this.goal);
        // Flags an unloaded start so an empty result can report waiting for chunks.
        if (!NavigationCollision.loaded(level, footprint.m_82383_(start))) blockedByUnloaded = true;
        Node first = new Node(start, null, 0.0, initialEstimate);
        open.add(first);
        costs.put(start, 0.0);
    }

    /**
     * Starts a fresh search with empty caches from end toward the originally selected goal,
     * grounding it again.
     */
    WalkingRoute continueFrom(Vec3 end, List<Edge> blockedSteps) {
        return new WalkingRoute(level, mover, footprint, end, selectedGoal, blockedSteps);
    }

    Vec3 destination() {
        return goal;
    }

    /**
     * Returns the selection unchanged if its chunk is not loaded or the block under it does not
     * match the tag test. On air it drops to the surface below; otherwise it looks for ground
     * beneath the selection, first in its own column and then in the eight neighbouring columns.
     */
    private Vec3 groundDestination(Vec3 selected) {
        BlockPos surface = new BlockPos(Mth.m_14107_(selected.f_82479_), Mth.m_14107_(selected.f_82480_ - EPSILON),
                Mth.m_14107_(selected.f_82481_));
        if (!level.m_7726_().m_5563_(surface.m_123341_() >> 4, surface.m_123343_() >> 4)) return selected;
        BlockState hit = level.m_8055_(surface);
        if (hit.m_60795_()) return resolveAirColumn(selected);
        if (!hit.m_204336_(BlockTags.f_13035_) && !(hit.m_60713_(Blocks.f_50125_)
                && level.m_8055_(surface.m_7495_()).m_204336_(BlockTags.f_13035_))) return selected;

        Vec3 ground = groundBelow(selected);
        if (ground != null) return ground;
        for (int[] direction : DIRECTIONS) {
            if (direction[0] == 0 && direction[1] == 0) continue;
            ground = groundBelow(selected.m_82520_(direction[0], 0, direction[1]));
            if (ground != null) return ground;
        }
        return selected;
    }

    /**
     * Casts down 8 blocks and accepts only a landing at the hit surface or up to 0.11 below it,
     * which covers feet set slightly into the tagged fluid.
     */
    private Vec3 resolveAirColumn(Vec3 selected) {
        BlockHitResult hit = level.m_45547_(new ClipContext(selected, selected.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, mover));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return selected;
        Vec3 surface = hit.m_82450_();
        for (Vec3 feet : landings(selected.f_82479_, selected.f_82481_, surface.f_82480_)) {
            if (feet.f_82480_ <= surface.f_82480_ + EPSILON && feet.f_82480_ >= surface.f_82480_ - 0.11) {
                return feet;
            }
        }
        return selected;
    }

    /**
     * Probes every block from 2 to 24 below the selection. Since each landings band spans DROP
     * below to riseLimit above, consecutive probes overlap. At the first height that yields any
     * suitable landing, it takes the highest one whose support block is not air or either tag and
     * which lies below the selection.
     */
    private Vec3 groundBelow(Vec3 selected) {
        for (double y = selected.f_82480_ - 2.0; y >= selected.f_82480_ - 24.0; y -= 1.0) {
            Vec3 highest = null;
            for (Vec3 feet : landings(selected.f_82479_, selected.f_82481_, y)) {
                BlockPos support = new BlockPos(Mth.m_14107_(feet.f_82479_), Mth.m_14107_(feet.f_82480_ - EPSILON),
                        Mth.m_14107_(feet.f_82481_));
                BlockState block = level.m_8055_(support);
                if (block.m_60713_(Blocks.f_50125_)) {
                    block = level.m_8055_(support.m_7495_());
                }
                if (!block.m_60795_() && !block.m_204336_(BlockTags.f_13035_) && !block.m_204336_(BlockTags.f_13106_)
                        && feet.f_82480_ < selected.f_82480_ - EPSILON
                        && (highest == null || feet.f_82480_ > highest.f_82480_)) {
                    highest = feet;
                }
            }
            if (highest != null) {
                return highest;
            }
        }
        return null;
    }

    Plan advance() {
        return advance(false, false);
    }

    /**
     * Returns null to mean "call again"; any Plan ends this call's work. Urgent calls get twice
     * the time and twice the node budget.
     */
    Plan advance(boolean continuationMode, boolean urgent) {
        long deadline = System.nanoTime() + (urgent ? URGENT_SLICE_NANOS : SLICE_NANOS);
        int workLimit = urgent ? 320 : 160;
        if (!checkedDirect) {
            Plan straight = advanceStraight(deadline);
            // While the straight check is still in progress (checkedDirect false), a null here
            // means the next call continues it; a finished check falls through to the search if
            // time remains.
            if (straight != null || !checkedDirect) return straight;
            if (System.nanoTime() >= deadline) return null;
        }
        // Counts search calls, gating the non-continuation partial plan until eight calls have
        // run.
        slices++;
        for (int work = 0; !open.isEmpty() && expanded < MAX_EXPANSIONS && work++ < workLimit; ) {
            // The clock is skipped on the first pass, so each call expands at least one node.
            if (work > 1 && System.nanoTime() >= deadline) {
                if (frontier != null) {
                    // Progress is how much the straight-line estimate has shrunk; for example, an
                    // initial 50 and a frontier at 38 give 12, which a non-urgent,
                    // non-continuation call accepts after eight slices if the frontier cost is at
                    // most 30.
                    double progress = initialEstimate - frontier.estimate;
                    if (urgent && progress >= 4.0
                            && frontier.cost <= 3.0 * progress) return plan(frontier, false);
                    if (!continuationMode
                            && slices >= 8
                            && progress >= 8.0
                            && frontier.cost <= 2.5 * progress) return plan(frontier, false);
                    if (continuationMode
                            && progress >= CONTINUATION_TARGET_PROGRESS
                            && frontier.cost <= 2.5 * progress) return plan(frontier, false);
                }
                return null;
            }
            Node current = open.remove();
            if (current.cost > costs.getOrDefault(current.feet, Double.POSITIVE_INFINITY)) continue;

            Vec3 from = current.feet;
            double distanceToGoal = horizontal(from, goal);
            // Near the goal, it arrives directly within 0.35 blocks horizontally; otherwise it
            // picks the reachable landing in the goal's column whose height is closest to the
            // goal's height.
            if (Math.abs(from.f_82480_ - goal.f_82480_) <= 1.75 && distanceToGoal <= 1.5) {
                if (distanceToGoal < 0.35 && standing(from)) {
                    return plan(current, true);
                }
                Vec3 bestLanding = null;
                for (Vec3 landing : landings(goal.f_82479_, goal.f_82481_, from.f_82480_)) {
                    double heightError = Math.abs(landing.f_82480_ - goal.f_82480_);
                    if (heightError > 1.75) continue;
                    if (bestLanding == null || heightError < Math.abs(bestLanding.f_82480_ - goal.f_82480_)) {
                        if (traversable(from, landing)) bestLanding = landing;
                    }
                }
                if (bestLanding != null) {
                    // Estimate 0 because this node is the goal; the cost only adds the horizontal
                    // gap.
                    return plan(new Node(bestLanding, current,
                            current.cost + distanceToGoal, 0), true);
                }
            }
            // A node becomes frontier only if it is not the root and is at least 0.75 closer than
            // the start.
            if (current.parent != null && current.estimate < initialEstimate - 0.75
                    && (frontier == null || current.estimate < frontier.estimate)) {
                frontier = current;
                // For goals beyond RADIUS, the search hands back a partial plan as soon as it is
                // 64 blocks closer, so the caller can continue from there.
                if (horizontal(start, goal) > RADIUS && initialEstimate - current.estimate >= MAX_SHORTCUT) {
                    return plan(current, false);
                }
            }
            expanded++;

            for (int[] direction : DIRECTIONS) {
                // {0,0} re-probes the start column from the root, letting the first step change
                // height in place.
                if (current.parent != null && direction[0] == 0 && direction[1] == 0) continue;
                // Neighbours sit at block centres, so the first step moves the mover from its
                // exact position onto a centre.
                double x = Math.floor(from.f_82479_) + 0.5 + direction[0];
                double z = Math.floor(from.f_82481_) + 0.5 + direction[1];
                if (Math.hypot(x - start.f_82479_, z - start.f_82481_) > RADIUS) continue;
                List<Vec3> targets = landings(x, z, from.f_82480_);
                // Marks that a step toward the goal lacks landings only because terrain is
                // unloaded.
                if (targets.isEmpty() && isRelevantUnloadedStep(from, x, z, current.parent == null)) {
                    blockedByUnloaded = true;
                }
                for (Vec3 to : targets) {
                    double rise = to.f_82480_ - from.f_82480_;
                    // Rises above 0.55 cost 1.6 per block, and smaller rises and drops cost 0.65;
                    // for example, one block across with one block up costs 2.6, and with one
                    // block down costs 1.65.
                    double step = horizontal(from, to) + Math.abs(rise) * (rise > 0.55 ? 1.6 : 0.65);
                    double cost = current.cost + step;
                    // The cost test comes first, so the costly traversable check only runs for
                    // improvements.
                    if (cost >= costs.getOrDefault(to, Double.POSITIVE_INFINITY) || !traversable(from, to)) continue;
                    costs.put(to, cost);
                    open.add(new Node(to, current, cost, distance(to, goal)));
                }
            }
        }
        // Budget ran out with work left: return null, except that an urgent caller gets the
        // frontier after 4 blocks of progress.
        if (!open.isEmpty() && expanded < MAX_EXPANSIONS) {
            if (urgent && frontier != null && initialEstimate - frontier.estimate >= 4.0) {
                return plan(frontier, false);
            }
            return null;
        }
        // Queue empty or expansion cap reached: return the best partial plan, or an empty plan
        // carrying the unloaded flag.
        return frontier == null ? new Plan(List.of(), false, blockedByUnloaded) : plan(frontier, false);
    }

    private Plan advanceStraight(long deadline) {
        // The target is set only on the first call: the goal if within 64 blocks, otherwise a
        // point 64 blocks along, trimmed to its loaded prefix. It is tried only when it reaches
        // the goal or is at least 8 blocks away, and its landing must be at exactly the start
        // height.
        if (straightTarget == null) {
            double length = horizontal(start, goal);
            Vec3 requested = length <= MAX_SHORTCUT ? goal : start.m_165921_(goal, MAX_SHORTCUT / length);
            Vec3 target = loadedStraightPrefix(requested);
            // Arrives only when the goal was within reach and the whole line is loaded.
            straightArrives = length <= MAX_SHORTCUT && target.equals(requested);
            if (straightArrives || horizontal(start, target) >= MAX_MAPPED_HEIGHT_ERROR) {
                for (Vec3 landing : landings(target.f_82479_, target.f_82481_, start.f_82480_)) {
                    if (Math.abs(landing.f_82480_ - start.f_82480_) <= EPSILON
                            && (!straightArrives || Math.abs(landing.f_82480_ - goal.f_82480_) <= 1.75)
                            && !repeatsBlockedStep(start, landing)) {
                        straightTarget = landing;
                        straightProgress = start;
                        straightSpans = Math.max(1,
                                (int) Math.ceil(horizontal(start, landing) / STRAIGHT_SPAN));
                        break;
                    }
                }
            }
        }
        if (straightTarget != null) {
            do {
                // The last span uses straightTarget itself rather than an interpolated point.
                Vec3 end = straightSpan + 1 == straightSpans ? straightTarget
                        : start.m_165921_(straightTarget, (straightSpan + 1) / (double) straightSpans);
                // Any span failing flat ends the straight attempt for good, and the search takes
                // over.
                if (!flat(straightProgress, end)) {
                    checkedDirect = true;
                    return null;
                }
                straightProgress = end;
                if (++straightSpan == straightSpans) {
                    checkedDirect = true;
                    return new Plan(List.of(straightTarget), straightArrives);
                }
            } while (System.nanoTime() < deadline);
            return null;
        }
        checkedDirect = true;
        return null;
    }

    /**
     * Walks toward requested in 4-block samples at start height, requiring the union of each pair
     * of consecutive footprints to be loaded; returns the last sample before an unloaded pair,
     * which may be start.
     */
    private Vec3 loadedStraightPrefix(Vec3 requested) {
        int spans = Math.max(1, (int) Math.ceil(horizontal(start, requested) / STRAIGHT_SPAN));
        Vec3 previous = start;
        AABB previousFootprint = footprint.m_82383_(start);
        for (int i = 1; i <= spans; i++) {
            Vec3 sample = i == spans ? requested : start.m_165921_(requested, i / (double) spans);
            AABB currentFootprint = footprint.m_82386_(sample.f_82479_, start.f_82480_, sample.f_82481_);
            if (!loaded(previousFootprint.m_82367_(currentFootprint))) {
                return previous;
            }
            previous = sample;
            previousFootprint = currentFootprint;
        }
        return requested;
    }

    private Plan plan(Node end, boolean arrives) {
        ArrayDeque<Vec3> path = new ArrayDeque<>();
        // The root is skipped, so the path starts with the first step after start.
        for (Node node = end; node.parent != null; node = node.parent) path.addFirst(node.feet);
        if (path.size() < 2) return new Plan(List.copyOf(path), arrives);

        ArrayList<Vec3> steps = new ArrayList<>(path);
        ArrayList<Vec3> simplified = new ArrayList<>();
        Vec3 from = start;
        // Greedily merges each run of same-height steps within 64 blocks of the current point into
        // one waypoint. It keeps the longest candidate that flat confirms, halving the run length
        // on failure.
        for (int i = 0; i < steps.size(); ) {
            int last = i;
            while (last + 1 < steps.size()
                    && horizontal(from, steps.get(last + 1)) <= MAX_SHORTCUT
                    && Math.abs(from.f_82480_ - steps.get(last + 1).f_82480_) <= EPSILON) {
                last++;
            }
            while (last > i && !flat(from, steps.get(last))) {
                // For example, i = 0 and last = 8 shrinks to 4, 2, 1, then 0; at last == i, the
                // step already accepted by the search is kept.
                last = i + (last - i) / 2;
            }
            from = steps.get(last);
            simplified.add(from);
            i = last + 1;
        }
        return new Plan(List.copyOf(simplified), arrives);
    }

    /**
     * The probe spans DROP below to riseLimit above y over the footprint's area; unloaded probes
     * return empty and are not cached, so they are retried later.
     */
    List<Vec3> landings(double x, double z, double y) {
        AABB at = footprint.m_82386_(x, y, z);
        AABB probe = new AABB(at.f_82288_, y - DROP - EPSILON, at.f_82290_,
                at.f_82291_, y + riseLimit + EPSILON, at.f_82293_);
        if (!loaded(probe)) return List.of();
        return landingCache.computeIfAbsent(new LandingProbe(x, y, z),
                key -> probeLandings(key, probe));
    }

    /**
     * Candidates are collision-box tops within the band that overlap the probe area, plus the top
     * block of the tagged fluid with feet 0.1 below its surface. Each must pass standing. Results
     * keep discovery order and are not sorted by height.
     */
    private List<Vec3> probeLandings(LandingProbe key, AABB probe) {
        ArrayList<Vec3> result = new ArrayList<>(3);
        for (VoxelShape shape : level.m_186434_(mover, probe)) {
            for (AABB box : shape.m_83299_()) {
                double top = box.f_82292_;
                if (top < key.y - DROP || top > key.y + riseLimit) continue;
                if (box.f_82291_ <= probe.f_82288_ || box.f_82288_ >= probe.f_82291_
                        || box.f_82293_ <= probe.f_82290_ || box.f_82290_ >= probe.f_82293_) continue;
                Vec3 feet = new Vec3(key.x, top, key.z);
                if (!result.contains(feet) && standing(feet)) result.add(feet);
            }
        }

        int x = Mth.m_14107_(key.x);
        int z = Mth.m_14107_(key.z);
        for (int y = Mth.m_14107_(key.y + riseLimit); y >= Mth.m_14107_(key.y - DROP) - 1; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            FluidState fluid = level.m_6425_(pos);
            if (!fluid.m_205070_(FluidTags.f_13131_) || level.m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_)) continue;
            double feetY = y + fluid.m_76155_(level, pos) - 0.1;
            if (feetY < key.y - DROP || feetY > key.y + riseLimit) continue;
            Vec3 feet = new Vec3(key.x, feetY, key.z);
            if (!result.contains(feet) && standing(feet)) result.add(feet);
        }
        return result;
    }

    /**
     * The body must be free of collisions and on safe blocks, and must either be in the tagged
     * fluid or touch a collision within 0.06 below the feet.
     */
    boolean standing(Vec3 feet) {
        AABB body = footprint.m_82383_(feet);
        if (!clear(body) || !safeFooting(body, feet.f_82480_)) return false;
        return inWater(feet) || level.m_186434_(mover, body.m_82386_(0, -0.06, 0)).iterator().hasNext();
    }

    boolean traversable(Vec3 from, Vec3 to) {
        double change = to.f_82480_ - from.f_82480_;
        if (change > riseLimit || change < -DROP || !standing(to)) return false;
        // Refuses to climb out of fluid deeper than 0.4 onto a spot more than 0.65 above its
        // surface.
        if (inWater(from) && !inWater(to)) {
            double surface = waterSurfaceY(from);
            if (Double.isFinite(surface)
                    && waterDepthAt(from, surface) > 0.4
                    && to.f_82480_ > surface + 0.65) {
                return false;
            }
        }
        if (Math.abs(change) <= EPSILON) return flat(from, to);
        if (repeatsBlockedStep(from, to)) return false;

        // Checks a vertical sweep at each end up to the higher height, then a level move at that
        // height; for example, 64 to 65 raises from to 65 before moving across.
        double high = Math.max(from.f_82480_, to.f_82480_);
        Vec3 raisedFrom = new Vec3(from.f_82479_, high, from.f_82481_);
        Vec3 raisedTo = new Vec3(to.f_82479_, high, to.f_82481_);
        return clear(footprint.m_82383_(from).m_82367_(footprint.m_82383_(raisedFrom)))
                && clear(footprint.m_82383_(to).m_82367_(footprint.m_82383_(raisedTo)))
                && NavigationCollision.clear(level, mover, footprint, raisedFrom, raisedTo);
    }

    boolean flat(Vec3 from, Vec3 to) {
        if (Math.abs(to.f_82480_ - from.f_82480_) > EPSILON) return false;
        if (repeatsBlockedStep(from, to)) return false;
        return NavigationCollision.clear(level, mover, footprint, from, to)
                && supported(from, to);
    }

    /**
     * True only for a rise above the mover's step height but within riseLimit, where a landing at
     * most one block toward the waypoint already matches its height and can be reached, meaning
     * the climb is directly ahead.
     */
    boolean climbAhead(Vec3 from, Vec3 waypoint) {
        double rise = waypoint.f_82480_ - from.f_82480_;
        if (rise <= NavigationPlatform.stepHeight(mover) + EPSILON || rise > riseLimit) return false;
        double distance = horizontal(from, waypoint);
        if (distance < EPSILON) return false;
        double probeDistance = Math.min(distance, 1.0);
        double x = from.f_82479_ + (waypoint.f_82479_ - from.f_82479_) * probeDistance / distance;
        double z = from.f_82481_ + (waypoint.f_82481_ - from.f_82481_) * probeDistance / distance;
        for (Vec3 landing : landings(x, z, from.f_82480_)) {
            if (Math.abs(landing.f_82480_ - waypoint.f_82480_) <= EPSILON && traversable(from, landing)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects a step when a blocked edge begins within 0.8 of from and its end projects inside
     * this segment within 0.25 of it.
     */
    private boolean repeatsBlockedStep(Vec3 from, Vec3 to) {
        Vec3 direction = to.m_82546_(from);
        // Squared length, so the fraction below is the projection parameter along the step.
        double length = direction.m_82556_();
        if (length < 1.0e-4) return false;
        for (Edge blocked : blockedSteps) {
            if (from.m_82557_(blocked.from) >= 0.8 * 0.8) continue;
            double fraction = blocked.to.m_82546_(from).m_82526_(direction) / length;
            if (fraction <= 0.0 || fraction > 1.0) continue;
            if (from.m_165921_(to, fraction).m_82557_(blocked.to) < 0.25 * 0.25) return true;
        }
        return false;
    }

    /**
     * Samples at most every 0.24 blocks, excluding from itself; for example, a 1-block move checks
     * 5 points.
     */
    private boolean supported(Vec3 from, Vec3 to) {
        int samples = Math.max(1, (int) Math.ceil(horizontal(from, to) / 0.24));
        for (int i = 1; i <= samples; i++) {
            Vec3 feet = from.m_165921_(to, i / (double) samples);
            AABB body = footprint.m_82383_(feet);
            if (!safeFooting(body, feet.f_82480_)) return false;
            if (!(inWater(feet) || level.m_186434_(mover, body.m_82386_(0, -0.06, 0)).iterator().hasNext())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks every block cell under the box's horizontal extent, from 0.06 below the feet up to
     * feet level.
     */
    private boolean safeFooting(AABB box, double feet) {
        int top = (int) Math.floor(feet + EPSILON);
        int bottom = (int) Math.floor(feet - 0.06);
        for (int x = (int) Math.floor(box.f_82288_); x <= (int) Math.floor(box.f_82291_); x++) {
            for (int z = (int) Math.floor(box.f_82290_); z <= (int) Math.floor(box.f_82293_); z++) {
                for (int y = bottom; y <= top; y++) {
                    if (!safe.computeIfAbsent(new BlockPos(x, y, z), this::safeBlock)) return false;
                }
            }
        }
        return true;
    }

    /**
     * Allows only cells with no fluid or the tagged fluid that are none of the listed blocks;
     * results are memoized in safe.
     */
    private boolean safeBlock(BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return (state.m_60819_().m_76178_() || state.m_60819_().m_205070_(FluidTags.f_13131_))
                && !state.m_60713_(Blocks.f_50083_)
                && !state.m_60713_(Blocks.f_50084_)
                && !state.m_60713_(Blocks.f_152499_)
                && !state.m_60713_(Blocks.f_50450_)
                && !state.m_60713_(Blocks.f_50683_)
                && !state.m_60713_(Blocks.f_50684_)
                && !state.m_60713_(Blocks.f_50128_)
                && !state.m_60713_(Blocks.f_50685_);
    }

    private boolean inWater(Vec3 feet) {
        return level.m_6425_(new BlockPos(Mth.m_14107_(feet.f_82479_), Mth.m_14107_(feet.f_82480_ + 0.02),
                Mth.m_14107_(feet.f_82481_))).m_205070_(FluidTags.f_13131_);
    }

    /**
     * Climbs at most three blocks through the tagged fluid and returns the top cell's y plus its
     * fluid height, or NaN when the feet are not in that fluid.
     */
    private double waterSurfaceY(Vec3 feet) {
        int x = Mth.m_14107_(feet.f_82479_);
        int y = Mth.m_14107_(feet.f_82480_ + 0.02);
        int z = Mth.m_14107_(feet.f_82481_);

        BlockPos pos = new BlockPos(x, y, z);
        FluidState fluid = level.m_6425_(pos);
        if (!fluid.m_205070_(FluidTags.f_13131_)) {
            return Double.NaN;
        }

        for (int step = 0; step < 3; step++) {
            BlockPos above = pos.m_7494_();
            FluidState aboveFluid = level.m_6425_(above);
            if (!aboveFluid.m_205070_(FluidTags.f_13131_)) {
                break;
            }
            pos = above;
            fluid = aboveFluid;
        }

        return pos.m_123342_() + fluid.m_76155_(level, pos);
    }

    private double waterDepthAt(Vec3 feet, double surface) {
        int x = Mth.m_14107_(feet.f_82479_);
        int y = Mth.m_14107_(surface - 0.01);
        int z = Mth.m_14107_(feet.f_82481_);

        BlockPos below = new BlockPos(x, y - 1, z);
        // Tagged fluid under the surface cell counts as deep, so a fixed 2.0 is returned.
        if (level.m_6425_(below).m_205070_(FluidTags.f_13131_)) {
            return 2.0;
        }

        AABB probe = footprint.m_82386_(feet.f_82479_, y, feet.f_82481_);
        double floorY = y;
        // The floor is the highest collision top inside the surface cell; with none, depth is
        // measured from the cell's base.
        for (VoxelShape shape : level.m_186434_(mover,
                new AABB(probe.f_82288_, y, probe.f_82290_, probe.f_82291_, surface, probe.f_82293_))) {
            for (AABB box : shape.m_83299_()) {
                if (box.f_82292_ <= surface && box.f_82292_ > floorY) {
                    floorY = box.f_82292_;
                }
            }
        }

        return surface - floorY;
    }

    private boolean clear(AABB box) {
        // Unloaded boxes count as blocked.
        return loaded(box) && !level.m_186434_(mover, box).iterator().hasNext();
    }

    private boolean loaded(AABB box) {
        return NavigationCollision.loaded(level, box);
    }

    /**
     * Flags only unloaded probes that bring the search closer to the goal. The root may also move
     * sideways, up to 0.5 farther away, while later nodes must gain at least 0.05.
     */
    private boolean isRelevantUnloadedStep(Vec3 from, double x, double z, boolean atStart) {
        AABB at = footprint.m_82386_(x, from.f_82480_, z);
        AABB probe = new AABB(at.f_82288_, from.f_82480_ - DROP - EPSILON, at.f_82290_,
                at.f_82291_, from.f_82480_ + riseLimit + EPSILON, at.f_82293_);
        if (NavigationCollision.loaded(level, probe)) return false;
        double fromDist = Math.hypot(goal.f_82479_ - from.f_82479_, goal.f_82481_ - from.f_82481_);
        double nextDist = Math.hypot(goal.f_82479_ - x, goal.f_82481_ - z);
        if (atStart ? nextDist > fromDist + 0.5 : nextDist >= fromDist - 0.05) return false;
        return canReachLoadedBoundary(from, x, z);
    }

    /**
     * Tests points 45% and then 25% of the way; the first loaded one decides, first at the current
     * height and then raised by riseLimit.
     */
    private boolean canReachLoadedBoundary(Vec3 from, double x, double z) {
        for (double t : new double[]{0.45, 0.25}) {
            double mx = Mth.m_14139_(t, from.f_82479_, x);
            double mz = Mth.m_14139_(t, from.f_82481_, z);
            Vec3 flatMid = new Vec3(mx, from.f_82480_, mz);
            if (!NavigationCollision.loaded(level, footprint.m_82383_(flatMid))) continue;
            if (NavigationCollision.clear(level, mover, footprint, from, flatMid)) return true;
            // Retry the first loaded sample raised by the climb limit.
            Vec3 highFrom = new Vec3(from.f_82479_, from.f_82480_ + riseLimit, from.f_82481_);
            Vec3 highMid = new Vec3(mx, from.f_82480_ + riseLimit, mz);
            return NavigationCollision.loaded(level, footprint.m_82383_(highMid))
                    && clear(footprint.m_82383_(from).m_82367_(footprint.m_82383_(highFrom)))
                    && NavigationCollision.clear(level, mover, footprint, highFrom, highMid);
        }
        // No sample was loaded, so nothing rules the step out.
        return true;
    }

    /**
     * Clears only the probe caches; open, costs and the frontier keep their state.
     */
    void refreshFooting() {
        safe.clear();
        landingCache.clear();
    }

    /**
     * Straight-line distance in 3D, used as the search estimate.
     */
    private static double distance(Vec3 from, Vec3 to) {
        return Math.hypot(horizontal(from, to), from.f_82480_ - to.f_82480_);
    }

    static double horizontal(Vec3 from, Vec3 to) {
        return Math.hypot(from.f_82479_ - to.f_82479_, from.f_82481_ - to.f_82481_);
    }
}

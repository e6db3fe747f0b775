/*
 * Drives movement through water one tick at a time: tick returns a state and the next step toward
 * the goal. Planning runs incrementally through a FlyingRoute whose advance returns null until a
 * plan is ready. Steps are then followed, each counting as reached within 0.55 blocks, with a
 * short lookahead collision check and stall detection. Each moving tick passes the remaining steps
 * to NavigationTrace.airRoute, and a blocked lookahead discards both the plan and the drawn route.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Plans a three-dimensional route through water and follows it step by step,
 * reporting when the mover arrives or gets stuck.
 */
final class SwimmingNavigation {
    /**
     * Search still running, or the one that produced steps; its clear check also serves the
     * lookahead.
     */
    private FlyingRoute search;

    enum State {
        PLANNING,
        MOVING,
        ARRIVED,
        BLOCKED
    }

    record Result(State state, Vec3 step) {
    }

    private List<Vec3> steps = List.of();
    /**
     * Index of the step being approached; equal to steps.size() when there is nothing to follow
     * and a plan is needed.
     */
    private int next;
    private int stalledTicks;
    /**
     * Closest distance to the current step so far; stalledTicks counts ticks that fail to beat it
     * by 0.03.
     */
    private double best = Double.POSITIVE_INFINITY;
    /**
     * Position where the current wait for a plan began; ticksWithoutPlan counts from there.
     */
    private Vec3 planningOrigin;
    private int ticksWithoutPlan;

    /**
     * True only in a loaded chunk, and only where the point lies below the water's fluid height in
     * its block. Example: with fluid height 0.5 in block y 62, y 62.4 counts and 62.6 does not.
     */
    static boolean waterAt(ClientLevel level, Vec3 point) {
        BlockPos pos = new BlockPos(Mth.floor(point.x), Mth.floor(point.y), Mth.floor(point.z));
        if (!level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return false;
        FluidState water = level.getFluidState(pos);
        return water.is(FluidTags.WATER) && point.y - pos.getY() < water.getHeight(level, pos);
    }

    /** Whether both the feet and the block above them are in water. */
    static boolean submerged(ClientLevel level, BlockPos target) {
        Vec3 point = Vec3.atBottomCenterOf(target);
        return waterAt(level, point.add(0.0, 1.05, 0.0)) && waterAt(level, point.add(0.0, 0.05, 0.0));
    }

    static Vec3 surface(ClientLevel level, BlockPos target) {
        BlockPos position = target;
        // Climbs while the block above is water and inside build height, then returns 0.1 below
        // the fluid top of the highest water block.
        while (!level.isOutsideBuildHeight(position.above())
                && level.getFluidState(position.above()).is(FluidTags.WATER)) position = position.above();
        Vec3 point = Vec3.atBottomCenterOf(position);
        return point.add(0.0, level.getFluidState(position).getHeight(level, position) - 0.1, 0.0);
    }

    Result tick(ClientLevel level, Entity mover, Vec3 goal, boolean automatic) {
        Vec3 position = mover.position();
        // Arrival is checked first, so it ends navigation even mid-plan.
        if (position.distanceToSqr(goal) < 0.55 * 0.55) return new Result(State.ARRIVED, goal);
        if (next < steps.size() && position.distanceToSqr(steps.get(next)) < 0.55 * 0.55) {
            next++;
            // Dropping the finished search makes the next plan start from the mover's current
            // position.
            if (next == steps.size()) search = null;
            best = Double.POSITIVE_INFINITY;
            stalledTicks = 0;
        }
        if (next == steps.size()) {
            // This also runs on the first tick, since steps starts empty.
            if (search == null) search = new FlyingRoute(level, mover, position, goal, true);
            FlyingRoute.Plan plan = search.advance();
            if (plan == null) return planning(position, automatic);
            // An empty plan means the search found no route.
            if (plan.steps().isEmpty()) return new Result(State.BLOCKED, null);
            steps = plan.steps();
            next = 0;
        }
        Vec3 step = steps.get(next);
        double distance = position.distanceTo(step);
        // Checks the first 1.2 blocks toward the step, or the whole way if the step is closer.
        // Example: 3 blocks away gives t = 0.4, which is 1.2 blocks.
        if (!search.clear(position, position.lerp(step, Math.min(1.0, 1.2 / Math.max(0.001, distance))))) {
            reset();
            return planning(position, automatic);
        }
        // Following a plan ends any planning wait.
        planningOrigin = null;
        ticksWithoutPlan = 0;
        if (distance + 0.03 < best) {
            best = distance;
            stalledTicks = 0;
        } else if (automatic && ++stalledTicks > 36) {
            return new Result(State.BLOCKED, null);
        }
        NavigationTrace.airRoute(position, steps, next);
        return new Result(State.MOVING, step);
    }

    private Result planning(Vec3 position, boolean automatic) {
        // Moving one block or more restarts the wait. Automatic mode reports BLOCKED after more
        // than 100 planning ticks near one spot, and manual mode keeps planning.
        if (planningOrigin == null || planningOrigin.distanceToSqr(position) >= 1.0) {
            planningOrigin = position;
            ticksWithoutPlan = 0;
        }
        return new Result(automatic && ++ticksWithoutPlan > 100 ? State.BLOCKED : State.PLANNING, null);
    }

    private void reset() {
        // Emptying steps forces a fresh search on the next tick.
        search = null;
        steps = List.of();
        next = 0;
        stalledTicks = 0;
        best = Double.POSITIVE_INFINITY;
        NavigationTrace.clearRoute();
    }
}

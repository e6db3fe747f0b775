/*
 * Swimming navigation for a client entity: static checks test points and blocks against the fluid
 * tag FluidTags.f_13131_, and tick() follows the waypoints produced by a FlyingRoute. Each tick
 * either reports arrival, advances to the next waypoint, drives the route search until it yields a
 * plan, or replans when the path ahead is not clear. The route, waypoint index, progress record
 * and planning timer are instance state, carried across calls to tick().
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

final class SwimmingNavigation {
    static boolean waterAt(ClientLevel level, Vec3 point) {
        BlockPos position = new BlockPos(Mth.m_14107_(point.f_82479_), Mth.m_14107_(point.f_82480_), Mth.m_14107_(point.f_82481_));
        // x and z shifted right by 4 give the 16-block column index, and the point counts as not
        // in fluid when the chunk source check fails for that column.
        if (!level.m_7726_().m_5563_(position.m_123341_() >> 4, position.m_123343_() >> 4)) return false;
        FluidState fluid = level.m_6425_(position);
        // Height inside the block is compared with the fluid's m_76155_ value there; a point at y
        // 64.3 in block 64 gives 0.3.
        return fluid.m_205070_(FluidTags.f_13131_) && point.f_82480_ - position.m_123342_() < fluid.m_76155_(level, position);
    }

    static boolean submerged(ClientLevel level, BlockPos goal) {
        Vec3 center = Vec3.m_82539_(goal);
        // True only when both points, 0.05 and 1.05 above the goal's m_82539_ point, pass waterAt.
        return waterAt(level, center.m_82520_(0, 1.05, 0)) && waterAt(level, center.m_82520_(0, .05, 0));
    }

    static Vec3 surface(ClientLevel level, BlockPos position) {
        BlockPos top = position;
        while (!level.m_151570_(top.m_7494_()) && level.m_6425_(top.m_7494_()).m_205070_(FluidTags.f_13131_)) top = top.m_7494_();
        Vec3 center = Vec3.m_82539_(top);
        return center.m_82520_(0, level.m_6425_(top).m_76155_(level, top) - .1, 0);
    }

    enum State { PLANNING, MOVING, ARRIVED, BLOCKED }
    record Result(State state, Vec3 step) {
    }

    private FlyingRoute search;

    private List<Vec3> steps = List.of();
    private int next;
    private int stalledTicks;
    /**
     * Closest distance to the current waypoint so far, used to detect stalls.
     */
    private double best = Double.POSITIVE_INFINITY;
    private Vec3 planningOrigin;
    private int ticksWithoutPlan;

    Result tick(ClientLevel level, Entity entity, Vec3 goal, boolean autopilot) {
        Vec3 origin = entity.m_20182_();
        // squared reach distance of 0.55 blocks
        if (origin.m_82557_(goal) < 0.30250000000000005) return new Result(State.ARRIVED, goal);
        if (next < steps.size() && origin.m_82557_(steps.get(next)) < 0.30250000000000005) {
            next++;
            // Consuming the last waypoint drops the route so the next block builds a fresh search.
            if (next == steps.size()) search = null;
            best = Double.POSITIVE_INFINITY;
            stalledTicks = 0;
        }
        if (next == steps.size()) {
            if (search == null) search = new FlyingRoute(level, entity, origin, goal, true);
            FlyingRoute.Plan plan = search.advance();
            // A null plan means the search is still running.
            if (plan == null) return planning(origin, autopilot);
            if (plan.steps().isEmpty()) return new Result(State.BLOCKED, null);
            steps = plan.steps();
            next = 0;
        }
        Vec3 target = steps.get(next);
        double distance = origin.m_82554_(target);
        // Probes at most 1.2 blocks ahead: distance 3 gives fraction 0.4. The .001 floor keeps a
        // zero distance from dividing by zero.
        double fraction = Math.min(1.0, 1.2 / Math.max(.001, distance));
        if (!search.clear(origin, origin.m_165921_(target, fraction))) {
            reset();
            return planning(origin, autopilot);
        }
        planningOrigin = null;
        ticksWithoutPlan = 0;
        // Progress must beat the best distance by more than .03; otherwise, under autopilot, 37
        // such ticks give BLOCKED.
        if (distance + .03 < best) {
            best = distance;
            stalledTicks = 0;
        } else if (autopilot && ++stalledTicks > 36) return new Result(State.BLOCKED, null);
        NavigationTrace.airRoute(origin, steps, next);
        return new Result(State.MOVING, target);
    }

    private Result planning(Vec3 origin, boolean autopilot) {
        // The wait restarts once the entity moves at least one block, squared distance 1.
        if (planningOrigin == null || planningOrigin.m_82557_(origin) >= 1) {
            planningOrigin = origin;
            ticksWithoutPlan = 0;
        }
        if (autopilot && ++ticksWithoutPlan > 100) return new Result(State.BLOCKED, null);
        return new Result(State.PLANNING, null);
    }

    private void reset() {
        search = null;
        steps = List.of();
        next = 0;
        stalledTicks = 0;
        best = Double.POSITIVE_INFINITY;
        NavigationTrace.clearRoute();
    }
}

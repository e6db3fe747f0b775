/*
 * Steers the local player, or a vehicle the player controls, toward a target block once per client
 * tick. It picks one of three modes each tick: flight while either of the player's two flight
 * flags is set (FlightNavigation), swimming toward a submerged target (SwimmingNavigation), or
 * walking along steps planned by WalkingRoute, which continuation searches extend before the
 * confirmed steps run out. All state is static: start fills it, tick reads and advances it, and
 * finishWithReason clears it, so tick does nothing until start succeeds. In automatic mode the
 * code presses key mappings and turns the player; otherwise it only plans and draws the route
 * through NavigationTrace.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import io.github.lanlara.xaeroearth.client.render.navigation.TerrainScan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PlayerNavigation {
    /**
     * Horizontal radius reached uses for steps in the middle of the route and for a route end that
     * is not the destination; a route that ends at the destination uses 0.65 for its last step
     * instead.
     */
    private static final double ARRIVAL_RADIUS = 0.40d;
    /**
     * A continuation search starts only once the confirmed path from the mover through the
     * remaining steps is at most this many blocks long.
     */
    private static final double PLANNING_HORIZON = 224.0d;

    private static ClientLevel level;
    private static LocalPlayer player;
    /**
     * The entity that is actually moved: the player, or the vehicle the player was riding and
     * controlling when start ran. tick cancels if that relation changes.
     */
    private static Entity mover;
    private static BlockPos goal;
    /**
     * Confirmed walking steps, with next indexing the step being approached. The list is always
     * replaced as a whole and never edited in place.
     */
    private static List<Vec3> route = List.of();
    /**
     * search is the active walking plan; continuation is a second search running from the route's
     * last step, whose result is spliced on in extendRoute.
     */
    private static WalkingRoute search;
    private static WalkingRoute continuation;
    private static FlightNavigation flight;
    private static SwimmingNavigation swim;
    /**
     * Ticks left before swimming may be tried again after SwimmingNavigation reports BLOCKED (set
     * to 80). swimEnterWait counts the ticks enterWater has spent trying to get under water.
     */
    private static int swimRetry;
    private static int swimEnterWait;
    /**
     * Edges running from the feet toward a step that failed. Every new WalkingRoute and
     * continuation receives them. They are cleared when the mover gets 4 blocks (squared distance
     * 16) from detourOrigin, or when navigation ends.
     */
    private static final List<WalkingRoute.Edge> blockedSteps = new ArrayList<>(4);
    private static Vec3 destination;
    /**
     * Start of the current leg. offSegment, passedBy and forwardAim measure against the segment
     * previousStep to route[next]. advanceStep sets it to the mover's position at that moment, not
     * to the earlier waypoint.
     */
    private static Vec3 previousStep;
    private static Vec3 detourOrigin;
    private static boolean endsAtDestination;
    private static boolean submergedDestination;
    private static int next;
    /**
     * Ticks since the distance to the current target last improved. Walking allows 38 of them
     * before asking for a detour; flight allows 100 before failing.
     */
    private static int ticksWithoutProgress;
    private static int replans;
    private static int initialSearchDelay;
    private static int initialChunkWait;
    private static int continuationDelay;
    private static int continuationFailures;
    private static int frontierWait;
    /**
     * Smallest squared 3D distance to the current step since that step was chosen. A new distance
     * must beat it by 0.005 to count as progress.
     */
    private static double bestDistance;
    /**
     * Yaw change steer applies per call, which changes by at most 3.8 degrees each time. The prior
     * and next yaw and pitch pairs are the endpoints that cameraYaw and cameraPitch interpolate
     * between for partial ticks.
     */
    private static float yawSpeed;
    private static float priorYaw;
    private static float nextYaw;
    private static float priorPitch;
    private static float nextPitch;
    /**
     * True when navigation presses keys and turns the player; false means it only plans and draws
     * the route.
     */
    private static boolean automatic;
    /**
     * sprintRequested is whether sprinting is wanted. sprintOwned records that this class turned
     * sprint on, so only that sprint is later turned off.
     */
    private static boolean sprintRequested;
    private static boolean sprintOwned;
    /**
     * These flags mirror the keys this class is holding, so releaseControls lifts only those and
     * leaves the player's own presses alone.
     */
    private static boolean forward;
    private static boolean jump;
    private static boolean descend;
    private static boolean airborne;
    private static boolean strafeLeft;
    private static boolean strafeRight;
    private static int rocketCooldown;
    private static int hudCooldown;
    private static Vec3 previousAirPosition;
    private static double closestAirDistance;
    private static int mountJumpCooldown;
    /**
     * Direction indices into heldDirections and lastPress. In the mask built in tick they become
     * bits 1, 2, 4 and 8.
     */
    public static final int FORWARD_KEY = 0;
    public static final int LEFT_KEY = 1;
    public static final int BACK_KEY = 2;
    public static final int RIGHT_KEY = 3;
    private static final boolean[] heldDirections = new boolean[4];
    /**
     * System.nanoTime of the last press of each direction, used to detect a double press. 0 means
     * no recorded press.
     */
    private static final long[] lastPress = new long[4];
    private static int heldTicks;
    /**
     * Empty before any navigation, "ACTIVE" while one runs, and afterwards ARRIVED, CANCELLED or
     * UNREACHABLE.
     */
    private static String lastEndReason = "";
    private static String lastControlReleaseReason = "NONE";
    private static int continuationStitches;
    private static boolean waitingForChunks;

    public static String lastEndReason() {
        return lastEndReason;
    }

    /**
     * Snapshot of the navigation state for display, taken from the static fields in a single call.
     */
    public record Diagnostics(String endReason, String lastReleaseReason, double remainingConfirmed, boolean continuationActive, int continuationStitches, boolean waitingForChunks, int routeSteps, int nextStep, boolean endsAtDestination) {}

    public static Diagnostics diagnostics() {
        // remainingConfirmed is 0 when nothing is moving or no route has been planned yet.
        double ahead = mover == null || route.isEmpty() ? 0 : remainingConfirmedDistance(mover.m_20182_());
        return new Diagnostics(lastEndReason, lastControlReleaseReason, ahead, continuation != null, continuationStitches, waitingForChunks, route.size(), next, endsAtDestination);
    }

    public static boolean start(BlockPos target) {
        return start(target, true);
    }

    /**
     * Sprinting is read before cancel, because cancel releases a sprint this class owned. cancel
     * runs even when start then returns false, so a refused start still ends the previous
     * navigation. A vehicle the player rides but does not control makes autopilot refuse; in
     * manual mode that vehicle is ignored and the player is the mover.
     */
    public static boolean start(BlockPos target, boolean autopilot) {
        Minecraft mc = Minecraft.m_91087_();
        boolean sprinting = mc.f_91074_ != null && (mc.f_91074_.m_20142_() || mc.f_91066_.f_92091_.m_90857_());
        cancel();
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_()
                || mc.f_91074_.m_5833_()
                || !NavigationPlatform.withinBorder(mc.f_91073_, new AABB(target))) {
            return false;
        }
        Entity vehicle = mc.f_91074_.m_20202_();
        if (vehicle != null && vehicle.m_6688_() != mc.f_91074_) {
            if (autopilot) {
                return false;
            }
            vehicle = null;
        }
        level = mc.f_91073_;
        player = mc.f_91074_;
        mover = vehicle == null ? player : vehicle;
        automatic = autopilot;
        sprintRequested = sprinting;
        goal = target.m_7949_();
        lastEndReason = "ACTIVE";
        destination = Vec3.m_82539_(goal);
        priorYaw = nextYaw = player.m_146908_();
        priorPitch = nextPitch = player.m_146909_();
        NavigationTrace.start(level, mover, destination);
        TerrainScan.start(level, player.m_20182_(), player.m_146908_());
        return true;
    }
    /**
     * Runs once per client tick. TerrainScan is ticked even while idle, but only while no screen
     * is open.
     */
    public static void tick(boolean screenOpen) {
        if (!screenOpen) {
            TerrainScan.tick(Minecraft.m_91087_().f_91073_);
        }
        if (goal == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Ends navigation if the world or player object changed, if either entity fails the same
        // checks start used, or if the riding relation no longer matches start. Automatic
        // navigation on foot ends when the player mounts something, and vehicle navigation ends
        // when the player leaves or stops controlling the vehicle.
        if (mc.f_91073_ != level || mc.f_91074_ != player || !player.m_6084_() || player.m_5833_() || !mover.m_6084_() || (mover == player ? automatic && player.m_20159_() : player.m_20202_() != mover || mover.m_6688_() != player)) {
            cancel();
            return;
        }
        // While a screen is open, automatic mode lifts every key, forgets held-key tracking and
        // syncs the camera endpoints to the current rotation, so nothing jumps when the screen
        // closes. No planning happens on these ticks.
        if (screenOpen && automatic) {
            heldTicks = 0;
            Arrays.fill(heldDirections, false);
            Arrays.fill(lastPress, 0L);
            releaseControls(mc, "SCREEN_OPEN");
            priorYaw = nextYaw = player.m_146908_();
            priorPitch = nextPitch = player.m_146909_();
            yawSpeed = 0;
            return;
        }
        // Holding movement keys long enough hands control back to the player with those keys still pressed.
        if (automatic) {
            // Builds a bit mask of the directions the player is holding, for example forward plus
            // right gives 1 | 8 = 9.
            int pressed = 0;
            for (int i = 0; i < heldDirections.length; i++) {
                if (heldDirections[i]) {
                    pressed |= 1 << i;
                }
            }
            // The count restarts whenever no key is held. After 12 consecutive ticks with any key
            // held, navigation is cancelled and those keys are pressed again, because cancel's
            // release may have lifted the same mappings.
            heldTicks = pressed == 0 ? 0 : heldTicks + 1;
            if (heldTicks >= 12) {
                cancel();
                if ((pressed & 1) != 0) {
                    mc.f_91066_.f_92085_.m_7249_(true);
                }
                if ((pressed & 2) != 0) {
                    mc.f_91066_.f_92086_.m_7249_(true);
                }
                if ((pressed & 4) != 0) {
                    mc.f_91066_.f_92087_.m_7249_(true);
                }
                if ((pressed & 8) != 0) {
                    mc.f_91066_.f_92088_.m_7249_(true);
                }
                return;
            }
        }
        // The interpolation endpoints restart from the current rotation every tick; steer and
        // steerPitch then move the next values.
        priorYaw = nextYaw = player.m_146908_();
        priorPitch = nextPitch = player.m_146909_();
        Vec3 position = mover.m_20182_();
        // Once the mover is 4 blocks from where the first detour was asked for, the detour counter
        // and blocked edges are dropped.
        if (detourOrigin != null && position.m_82557_(detourOrigin) >= 16.0) {
            detourOrigin = null;
            replans = 0;
            blockedSteps.clear();
        }
        // Starting from 9, the post-decrement check passes on every tenth tick, so the HUD
        // distance updates about twice a second. updateDestination sets the cooldown to 0, which
        // forces an update on the next tick.
        if (hudCooldown-- <= 0 && !screenOpen) {
            NavigationPlatform.distance(mc, automatic, NavigationTrace.remainingBlocks(position));
            hudCooldown = 9;
        }
        // Flight branch. On entry it drops swimming and the walking plan, points destination back
        // at the goal and creates a FlightNavigation. Progress then has to shrink the closest
        // distance by 0.2 blocks, or after 100 stalled automatic ticks navigation fails.
        if (mover == player && (player.m_21255_() || player.m_150110_().f_35935_)) {
            if (!airborne) {
                swim = null;
                resetPlan(mc);
                updateDestination(Vec3.m_82539_(goal));
                airborne = true;
                previousAirPosition = position;
                closestAirDistance = position.m_82554_(destination);
                flight = new FlightNavigation(position);
            }
            // reached is given both the previous and the current position, not only the current
            // one.
            if (FlightNavigation.reached(previousAirPosition, position, destination)) {
                finish();
                return;
            }
            previousAirPosition = position;
            double remaining = position.m_82554_(destination);
            if (remaining < closestAirDistance - 0.2) {
                closestAirDistance = remaining;
                ticksWithoutProgress = 0;
            } else if (automatic && ++ticksWithoutProgress > 100) {
                fail();
                return;
            }
            // The rocket cooldown is passed into flight.tick each tick and its returned value is
            // stored back.
            rocketCooldown = flight.tick(mc, level, player, destination, automatic, rocketCooldown);
            return;
        }
        boolean swimming = mover.m_20069_();
        // Water counts as ground, so a walking search can still start while the mover swims.
        boolean grounded = NavigationPlatform.onGround(mover) || swimming;
        // First tick after flight: the flight plan and any route are dropped, so walking replans
        // from where the mover came down.
        if (airborne) {
            flight = null;
            resetPlan(mc);
            airborne = false;
        }
        // A submerged target is handled only on foot. When the flag flips, swimming state and the
        // walking plan are reset.
        boolean submergedTarget = mover == player && SwimmingNavigation.submerged(level, goal);
        if (submergedTarget != submergedDestination) {
            submergedDestination = submergedTarget;
            swim = null;
            swimEnterWait = 0;
            swimRetry = 0;
            resetPlan(mc);
        }
        if (swimRetry > 0) {
            swimRetry--;
        }
        // Swimming takes over when the mover is in water, the target is submerged, and either a
        // swim is already running or the retry timer has expired and there is water 0.02 above the
        // feet.
        if (swimming && submergedTarget && (swim != null || swimRetry == 0 && SwimmingNavigation.waterAt(level, position.m_82520_(0, 0.02, 0)))) {
            if (swim == null) {
                resetPlan(mc);
                swim = new SwimmingNavigation();
                updateDestination(Vec3.m_82539_(goal));
            }
            swimEnterWait = 0;
            SwimmingNavigation.Result result = swim.tick(level, mover, destination, automatic);
            // BLOCKED drops the swim, sets an 80-tick retry and falls through to walking this same
            // tick. PLANNING lifts movement keys while the swim plan is computed.
            switch (result.state()) {
                case ARRIVED -> {
                    finish();
                    return;
                }
                case BLOCKED -> {
                    swim = null;
                    swimRetry = 80;
                    resetPlan(mc);
                }
                case PLANNING -> {
                    if (automatic) {
                        fly(mc, false, false, false);
                    }
                    return;
                }
                case MOVING -> {
                    if (automatic) {
                        steerSwim(mc, position, result.step());
                    }
                    return;
                }
            }
        } else if (swim != null) {
            swim = null;
            resetPlan(mc);
        }
        if (automatic) {
            // Walking levels the view by at most 8 degrees a tick.
            steerPitch(0);
        }
        // A new walking search starts only on ground and after any initialSearchDelay has run out.
        if (search == null) {
            if (!grounded) {
                return;
            }
            if (initialSearchDelay > 0) {
                initialSearchDelay--;
                return;
            }
            // A walking search is never started while the player's eyes are under water. Jumping is
            // held to surface first.
            if (automatic && mover == player && player.m_204029_(FluidTags.f_13131_)) {
                jump = true;
                mc.f_91066_.f_92089_.m_7249_(true);
                return;
            }
            // The footprint is the union of the mover and player boxes, shrunk by 0.002 and shifted
            // so it is relative to the feet. This makes it reusable at any position.
            AABB footprint = mover.m_142469_().m_82367_(player.m_142469_()).m_82406_(0.002)
                .m_82386_(-position.f_82479_, -position.f_82480_, -position.f_82481_);
            // For a submerged target the walk heads for SwimmingNavigation.surface, while
            // destination stays on the goal itself.
            Vec3 walkGoal = submergedTarget ? SwimmingNavigation.surface(level, goal) : Vec3.m_82539_(goal);
            search = new WalkingRoute(level, mover, footprint, position, walkGoal, blockedSteps);
            updateDestination(submergedTarget ? Vec3.m_82539_(goal) : search.destination());
            releaseControls(mc, waitingForChunks ? "INITIAL_UNLOADED_CHUNK" : "INITIAL_SEARCH");
        }
        if (route.isEmpty()) {
        // An empty route means the plan is still pending: advance returns null until the search
        // has a result.
        WalkingRoute.Plan plan = search.advance(false, false);
            if (plan == null) {
                return;
            }
            route = plan.steps();
            if (route.isEmpty()) {
                // An empty plan that arrives means the mover is already there; the plan for a
                // submerged target then tries to enter the water.
                if (plan.arrives()) {
                    if (submergedTarget) {
                        enterWater(mc, swimming);
                    } else {
                        finish();
                    }
                } else if (plan.waitingForChunks()) {
                    waitingForChunks = true;
                    search = null;
                    initialSearchDelay = 2;
                    releaseControls(mc, "INITIAL_UNLOADED_CHUNK");
                    if (++initialChunkWait > 100) {
                        fail();
                    }
                } else {
                    fail();
                }
                return;
            }
            waitingForChunks = false;
            initialChunkWait = 0;
            endsAtDestination = plan.arrives();
            // destination moves to the last planned step, so the HUD and trace show the end the
            // route actually reaches.
            if (endsAtDestination && !submergedTarget) {
                updateDestination(route.get(route.size() - 1));
            }
            // The first leg starts at the mover's current position.
            previousStep = position;
            next = 0;
            bestDistance = Double.POSITIVE_INFINITY;
        }
        extendRoute();
        // Off the ground (jumping or falling): no steps advance. The trace start's height is
        // clamped between the leg's endpoints so the drawn route does not follow the jump arc, and
        // strafing is lifted.
        if (!grounded) {
            Vec3 traceStart = new Vec3(position.f_82479_, Mth.m_14008_(position.f_82480_, Math.min(previousStep.f_82480_, route.get(next).f_82480_), Math.max(previousStep.f_82480_, route.get(next).f_82480_)), position.f_82481_);
            NavigationTrace.route(traceStart, previousStep, route, next);
            if (automatic) {
                if (strafeLeft) {
                    mc.f_91066_.f_92086_.m_7249_(false);
                }
                if (strafeRight) {
                    mc.f_91066_.f_92088_.m_7249_(false);
                }
                strafeLeft = strafeRight = false;
                Vec3 landing = route.get(next);
                boolean exitingWater = !mover.m_20069_() && SwimmingNavigation.waterAt(level, position.m_82520_(0, -0.35, 0));
                // The mover should stop on landing when this step is the final one at the
                // destination, or when the path turns sharply at it.
                boolean stopOnLanding = next + 1 == route.size() && endsAtDestination || next + 1 < route.size() && sharpTurn(previousStep, landing, route.get(next + 1));
                // Once the mover is past the landing horizontally and no more than 0.05 below it,
                // forward, jump and owned sprint are released so it does not overshoot.
                if (stopOnLanding && position.f_82480_ >= landing.f_82480_ - 0.05 && passedWaypoint(position, landing)) {
                    yawSpeed = 0;
                    jump = false;
                    mc.f_91066_.f_92089_.m_7249_(false);
                    forward = false;
                    mc.f_91066_.f_92085_.m_7249_(false);
                    if (sprintOwned) {
                        NavigationPlatform.routeSprint(mc, false);
                    }
                    sprintOwned = false;
                } else if (exitingWater || !forward && landing.f_82480_ > position.f_82480_ - 0.35 && WalkingRoute.horizontal(position, landing) > 0.25) {
                    float delta = WalkingRoute.horizontal(position, landing) > 0.05 ? steer(heading(position, landing)) : 0;
                    forward = Math.abs(delta) < 40;
                    mc.f_91066_.f_92085_.m_7249_(forward);
                    boolean boostVault = exitingWater && landing.f_82480_ > position.f_82480_ + 0.05 && mover.f_19862_
                        && (mover != player || !player.m_150110_().f_35936_);
                    jump = boostVault;
                    mc.f_91066_.f_92089_.m_7249_(boostVault);
                } else {
                    yawSpeed = 0;
                    jump = false;
                    mc.f_91066_.f_92089_.m_7249_(false);
                }
            }
            return;
        }
        // First every step the mover can safely pass is consumed, then at most one shortcut is
        // taken.
        search.refreshFooting();
        while (next + 1 < route.size() && canAdvance(position)) {
            advanceStep(position, next + 1);
        }
        // Checks up to 4 steps ahead, farthest first, and jumps to the first one within 3.6 blocks
        // horizontally whose straight path search.flat accepts.
        for (int candidate = Math.min(next + 4, route.size() - 1); candidate > next; candidate--) {
            if (WalkingRoute.horizontal(position, route.get(candidate)) > 3.6) continue;
            if (search.flat(position, route.get(candidate))) {
                advanceStep(position, candidate);
                break;
            }
        }
        Vec3 step = route.get(next);
        boolean last = next + 1 == route.size();
        boolean crossed = passedWaypoint(position, step);
        boolean nearLeg = !offSegment(position, step, 0.7);
        boolean atHeight = Math.abs(position.f_82480_ - step.f_82480_) < heightTolerance();
        // The last step counts as reached within the radius (0.65 at the destination), or once it
        // is crossed at the right height while near the leg. A frontier end waits for a
        // continuation and fails after 100 ticks only when no chunks are pending, no continuation
        // is running and at least 2 continuations have failed.
        if (last && (reached(step, endsAtDestination ? 0.65 : ARRIVAL_RADIUS) || crossed && atHeight && nearLeg)) {
            if (endsAtDestination && submergedTarget) {
                enterWater(mc, swimming);
            } else if (endsAtDestination) {
                finish();
            } else {
                releaseControls(mc, waitingForChunks ? "FRONTIER_UNLOADED_CHUNK" : "FRONTIER_WAITING_CONTINUATION");
                if (!waitingForChunks && ++frontierWait > 100 && continuation == null && continuationFailures >= 2) {
                    fail();
                }
            }
            return;
        }
        // The mover is off the route when the step is no longer standable or has been passed. It
        // tries to rejoin at a step up to 8 ahead that is within 6 blocks and traversable;
        // otherwise it asks for a detour. The derived flags are recomputed for the new step.
        if (!search.standing(step) || crossed && (atHeight || !nearLeg || passedBy(position, step, 0.25))) {
            boolean rejoined = false;
            for (int candidate = next + 1; candidate < route.size() && candidate <= next + 8; candidate++) {
                Vec3 point = route.get(candidate);
                if (WalkingRoute.horizontal(position, point) > 6 || !search.traversable(position, point)) continue;
                advanceStep(position, candidate);
                rejoined = true;
                break;
            }
            if (!rejoined) {
                requestDetour(mc, step);
                return;
            }
            step = route.get(next);
            last = next + 1 == route.size();
            crossed = passedWaypoint(position, step);
            nearLeg = !offSegment(position, step, 0.7);
            atHeight = Math.abs(position.f_82480_ - step.f_82480_) < heightTolerance();
        }
        // Manual mode only watches: drifting 1.25 blocks off the leg or losing a traversable path
        // resets the plan, and the next tick replans from where the player stands.
        if (!automatic) {
            if (offSegment(position, step, 1.25) || !search.traversable(position, step)) {
                resetPlan(mc);
            } else {
                NavigationTrace.route(position, previousStep, route, next);
            }
            return;
        }
        double x = step.f_82479_ - position.f_82479_;
        double z = step.f_82481_ - position.f_82481_;
        double distanceSqr = x * x + z * z;
        double height = step.f_82480_ - position.f_82480_;
        // In automatic mode the tolerance is 0.7, and a detour is asked for only when the direct
        // path is also not traversable.
        if (offSegment(position, step, 0.7) && !search.traversable(position, step)) {
            requestDetour(mc, step);
            return;
        }
        // On a level leg, the first 1.25 blocks ahead must be flat. For example, with the step 2
        // blocks away the probe lies at fraction 1.25 / 2 = 0.625 of the way.
        if (Math.abs(height) <= 0.002 && distanceSqr > 0.25 && !search.flat(position, position.m_165921_(step, Math.min(1, 1.25 / Math.sqrt(distanceSqr))))) {
            requestDetour(mc, step);
            return;
        }
        NavigationTrace.route(position, previousStep, route, next);
        // Watchdog: 38 ticks without closing the distance by 0.005 asks for a detour.
        double remaining = distanceSqr + height * height;
        if (remaining < bestDistance - 0.005) {
            bestDistance = remaining;
            ticksWithoutProgress = 0;
        } else if (++ticksWithoutProgress > 38) {
            requestDetour(mc, step);
            return;
        }
        // Near a corner the mover aims past it along the next leg; otherwise it aims ahead along
        // the current leg.
        Vec3 corner = lookAhead(position, step);
        Vec3 aim = corner == step ? forwardAim(position, step) : corner;
        float delta = WalkingRoute.horizontal(position, aim) > 0.01 ? steer(heading(position, aim)) : 0;
        // The mover's velocity projected onto the direction to the step. The mover coasts in
        // without pressing forward when the final step is within 0.4 plus that projection; for
        // example, at 0.2 blocks per tick it coasts from 0.6 blocks.
        double remainingInDirection = (x * mover.m_20184_().f_82479_ + z * mover.m_20184_().f_82481_)
            / Math.max(0.001, Math.sqrt(distanceSqr));
        boolean coast = last && endsAtDestination && Math.abs(height) < 0.25 && remainingInDirection > 0
            && Math.sqrt(distanceSqr) < 0.4 + remainingInDirection;
        double speed = Math.sqrt(mover.m_20184_().m_165925_());
        // Forward is released before a sharp turn once the distance is under 0.32 + 3 × speed; at
        // 0.2 blocks per tick that is 0.92 blocks.
        boolean braking = !last && corner == step && atHeight && speed > 0.1
            && WalkingRoute.horizontal(position, step) < 0.32 + 3.0 * speed
            && sharpTurn(previousStep, step, route.get(next + 1));
        forward = Math.abs(delta) < 22 && !coast && !braking;
        strafeLeft = strafeRight = false;
        // For a heading error between 22 and 112.5 degrees, the mover strafes toward the target:
        // diagonally forward below 67.5 degrees, sideways only above. A negative error means left.
        // The chosen direction must be flat for 0.45 blocks, or the keys stay as set above.
        if (!swimming && !coast && atHeight && Math.abs(delta) >= 22 && Math.abs(delta) < 112.5) {
            boolean moveForward = Math.abs(delta) < 67.5;
            boolean moveLeft = delta < 0;
            double yaw = Math.toRadians(player.m_146908_());
            double dx = (moveForward ? -Math.sin(yaw) : 0) + (moveLeft ? Math.cos(yaw) : -Math.cos(yaw));
            double dz = (moveForward ? Math.cos(yaw) : 0) + (moveLeft ? Math.sin(yaw) : -Math.sin(yaw));
            double length = Math.hypot(dx, dz);
            Vec3 probe = position.m_82520_(dx * 0.45 / length, 0, dz * 0.45 / length);
            if (search.flat(position, probe)) {
                forward = moveForward;
                strafeLeft = moveLeft;
                strafeRight = !moveLeft;
            }
        }
        // Swimming always holds jump. On land the mover jumps only while going forward within 16
        // degrees of the target, before passing the step, near the leg or facing a climb, and only
        // when jumpForStep agrees.
        boolean climbAhead = mover.f_19862_ && search.climbAhead(position, step);
        jump = swimming || forward && Math.abs(delta) < 16 && (nearLeg || climbAhead) && !crossed
            && jumpForStep(position, step, height, climbAhead);
        mc.f_91066_.f_92085_.m_7249_(forward);
        mc.f_91066_.f_92086_.m_7249_(strafeLeft);
        mc.f_91066_.f_92088_.m_7249_(strafeRight);
        // Sprint requires a request, the player as mover, forward held, and either ability flag
        // f_35936_ or a food value above 6, with the two player checks m_6117_ and m_6144_ both
        // false.
        boolean sprint = sprintRequested && mover == player && forward
            && (player.m_150110_().f_35936_ || player.m_36324_().m_38702_() > 6) && !player.m_6117_() && !player.m_6144_();
        // routeSprint is also called to turn off a sprint this class owns once it is no longer
        // wanted.
        if (sprint || sprintOwned) {
            NavigationPlatform.routeSprint(mc, sprint);
        }
        sprintOwned = sprint;
        // With ability flag f_35936_ set, a ground jump calls player.m_6135_() directly instead of
        // holding the jump key.
        boolean creativeGroundJump = jump && !swimming && mover == player && player.m_150110_().f_35936_;
        mc.f_91066_.f_92089_.m_7249_(jump && !creativeGroundJump);
        if (creativeGroundJump) {
            player.m_6135_();
        }
    }

    /**
     * Sums straight segments from the position through every remaining step. From (0,0,0) with
     * steps (3,0,4) and (3,0,10) it gives 5 + 6 = 11.
     */
    private static double remainingConfirmedDistance(Vec3 position) {
        double ahead = 0;
        Vec3 from = position;
        for (int i = next; i < route.size(); i++) {
            Vec3 to = route.get(i);
            ahead += from.m_82554_(to);
            from = to;
        }
        return ahead;
    }

    // Plans the next stretch once the confirmed route runs short and splices it onto the remaining steps.
    private static void extendRoute() {
        // A route that already reaches the destination has nothing to extend.
        if (endsAtDestination || route.isEmpty()) return;
        Vec3 end = route.get(route.size() - 1);
        double ahead = remainingConfirmedDistance(mover.m_20182_());
        if (continuation == null) {
            // Because of short-circuiting, the delay counts down only on ticks when the route is
            // inside the planning horizon.
            if (ahead > PLANNING_HORIZON || continuationDelay-- > 0) return;
            continuation = search.continueFrom(end, blockedSteps);
        }
        // Under 14 blocks of confirmed route the continuation is advanced in urgent mode.
        boolean urgent = ahead < 14;
        WalkingRoute.Plan plan = continuation.advance(true, urgent);
        if (plan == null) return;
        if (!submergedDestination && (!plan.steps().isEmpty() || plan.arrives())) {
            List<Vec3> approach = plan.steps();
            updateDestination(plan.arrives() && !approach.isEmpty() ? approach.get(approach.size() - 1) : continuation.destination());
        }
        continuation = null;
        // An empty continuation that arrives means the existing route already ends at the
        // destination. A chunk wait retries after 2 ticks; any other empty result retries after 4
        // ticks and counts a failure, which the frontier timeout in tick uses.
        if (plan.steps().isEmpty()) {
            endsAtDestination = plan.arrives();
            waitingForChunks = plan.waitingForChunks();
            if (waitingForChunks) {
                continuationDelay = 2;
            } else {
                continuationDelay = 4;
                continuationFailures++;
            }
            return;
        }
        waitingForChunks = false;
        List<Vec3> incoming = plan.steps();
        // The continuation starts at the old end, so a first point within 0.01 blocks (squared
        // 1e-4) of it is dropped. The unfinished part of the route is kept and next restarts at 0;
        // previousStep is left alone, so the current leg continues.
        int startIndex = !incoming.isEmpty() && incoming.get(0).m_82557_(end) < 1e-4 ? 1 : 0;
        ArrayList<Vec3> joined = new ArrayList<>(route.size() - next + incoming.size() - startIndex);
        joined.addAll(route.subList(next, route.size()));
        for (int i = startIndex; i < incoming.size(); i++) joined.add(incoming.get(i));
        route = List.copyOf(joined);
        next = 0;
        frontierWait = 0;
        continuationFailures = 0;
        continuationStitches++;
        endsAtDestination = plan.arrives();
    }

    /**
     * Skips unchanged points, and forces a HUD refresh on the next tick when the destination
     * moves.
     */
    private static void updateDestination(Vec3 point) {
        if (point.equals(destination)) return;
        destination = point;
        NavigationTrace.updateDestination(point);
        hudCooldown = 0;
    }

    /**
     * Projects the mover onto the leg and aims 1.25 blocks beyond that point along it, which pulls
     * a drifting mover back onto the line. For a leg from (0,0,0) to (10,0,0) and the mover at
     * (3,0,1), it aims at (4.25,0,0).
     */
    private static Vec3 forwardAim(Vec3 position, Vec3 step) {
        double dx = step.f_82479_ - previousStep.f_82479_;
        double dz = step.f_82481_ - previousStep.f_82481_;
        double length = Math.hypot(dx, dz);
        if (length < 0.01) return step;
        dx /= length;
        dz /= length;
        double along = (position.f_82479_ - previousStep.f_82479_) * dx + (position.f_82481_ - previousStep.f_82481_) * dz;
        double look = Math.max(0, along) + 1.25;
        return previousStep.m_82520_(dx * look, 0, dz * look);
    }

    /**
     * Within 1.2 blocks of a step that has a successor, aims 0.65 blocks along the next leg, but
     * only when search.flat accepts the straight path there.
     */
    private static Vec3 lookAhead(Vec3 position, Vec3 step) {
        if (next + 1 >= route.size() || WalkingRoute.horizontal(position, step) > 1.2) return step;
        Vec3 following = route.get(next + 1);
        double length = WalkingRoute.horizontal(step, following);
        if (length <= 0.01) return step;
        Vec3 look = step.m_165921_(following, Math.min(1, 0.65 / length));
        return search.flat(position, look) ? look : step;
    }

    /**
     * A step may be passed when the mover is at its height, has reached it or crossed it while
     * staying near the leg, and the path to the following step is traversable. A long level next
     * leg is checked only over its first 1.4 blocks.
     */
    private static boolean canAdvance(Vec3 position) {
        Vec3 step = route.get(next);
        Vec3 following = route.get(next + 1);
        if (Math.abs(position.f_82480_ - step.f_82480_) >= heightTolerance()) return false;
        double distance = WalkingRoute.horizontal(step, following);
        if (distance > 1.4 && Math.abs(following.f_82480_ - step.f_82480_) <= 0.002) {
            following = step.m_165921_(following, 1.4 / distance);
        }
        return (reached(step, ARRIVAL_RADIUS) || passedWaypoint(position, step) && !offSegment(position, step, 0.7)) && search.traversable(position, following);
    }

    /**
     * A turn is sharp when the cosine between the incoming and outgoing directions is below 0.65,
     * that is, more than about 49.5 degrees. A zero-length leg never counts as sharp.
     */
    private static boolean sharpTurn(Vec3 from, Vec3 corner, Vec3 to) {
        double incomingX = corner.f_82479_ - from.f_82479_;
        double incomingZ = corner.f_82481_ - from.f_82481_;
        double outgoingX = to.f_82479_ - corner.f_82479_;
        double outgoingZ = to.f_82481_ - corner.f_82481_;
        double scale = Math.hypot(incomingX, incomingZ) * Math.hypot(outgoingX, outgoingZ);
        return scale > 0.001 && incomingX * outgoingX + incomingZ * outgoingZ < 0.65 * scale;
    }

    private static boolean passedWaypoint(Vec3 position, Vec3 step) {
        return passedBy(position, step, 0);
    }

    /**
     * True when the position lies more than margin blocks past the step, measured along the leg
     * direction from previousStep. With margin 0 this means crossing the line through the step at
     * right angles to the leg.
     */
    private static boolean passedBy(Vec3 position, Vec3 step, double margin) {
        Vec3 direction = step.m_82546_(previousStep);
        return (position.f_82479_ - step.f_82479_) * direction.f_82479_ + (position.f_82481_ - step.f_82481_) * direction.f_82481_
            > margin * Math.hypot(direction.f_82479_, direction.f_82481_);
    }

    /**
     * Horizontal distance from the position to the nearest point of the leg (clamped to its ends),
     * compared to the tolerance. A leg shorter than 0.01 blocks never counts as off.
     */
    private static boolean offSegment(Vec3 position, Vec3 end, double tolerance) {
        Vec3 start = previousStep;
        double dx = end.f_82479_ - start.f_82479_;
        double dz = end.f_82481_ - start.f_82481_;
        double lengthSqr = dx * dx + dz * dz;
        if (lengthSqr < 1.0E-4) return false;
        double t = Mth.m_14008_(((position.f_82479_ - start.f_82479_) * dx + (position.f_82481_ - start.f_82481_) * dz) / lengthSqr, 0, 1);
        return Math.hypot(position.f_82479_ - (start.f_82479_ + dx * t), position.f_82481_ - (start.f_82481_ + dz * t)) > tolerance;
    }

    /**
     * Yaw in degrees from atan2(-dx, dz): facing +z gives 0 and facing +x gives -90.
     */
    static float heading(Vec3 from, Vec3 to) {
        return (float) Math.toDegrees(Math.atan2(from.f_82479_ - to.f_82479_, to.f_82481_ - from.f_82481_));
    }

    /**
     * Sets the forward, jump and descend mappings and records them, so releaseControls can lift
     * them later.
     */
    static void fly(Minecraft minecraft, boolean advance, boolean ascend, boolean lower) {
        forward = advance;
        jump = ascend;
        descend = lower;
        minecraft.f_91066_.f_92085_.m_7249_(advance);
        minecraft.f_91066_.f_92089_.m_7249_(ascend);
        minecraft.f_91066_.f_92090_.m_7249_(lower);
    }

    /**
     * Pitch points along the slope to the target, clamped to ±80 degrees. The vertical input
     * allows for 1.5 ticks of current vertical speed; for example, 1 block up while rising at 0.4
     * leaves 0.4, so ascend is held.
     */
    private static void steerSwim(Minecraft minecraft, Vec3 from, Vec3 to) {
        double horizontal = WalkingRoute.horizontal(from, to);
        double height = to.f_82480_ - from.f_82480_;
        float delta = horizontal > 0.08 ? steer(heading(from, to)) : 0;
        steerPitch((float) Mth.m_14008_(-Math.toDegrees(Math.atan2(height, Math.max(0.08, horizontal))), -80, 80));
        double vertical = height - mover.m_20184_().f_82480_ * 1.5;
        fly(minecraft, horizontal > 0.2 && Math.abs(delta) < 22, vertical > 0.2, vertical < -0.2);
        boolean sprint = forward && sprintRequested && !descend
            && (player.m_150110_().f_35936_ || player.m_36324_().m_38702_() > 6);
        if (sprint || sprintOwned) NavigationPlatform.routeSprint(minecraft, sprint);
        sprintOwned = sprint;
    }

    /**
     * In automatic mode, while swimming it holds descend for up to 60 ticks, or lifts the keys
     * while a swim retry is pending. Outside water, or after the wait, navigation fails.
     */
    private static void enterWater(Minecraft minecraft, boolean swimming) {
        if (!automatic) return;
        if (swimming && swimEnterWait++ < 60) {
            if (swimRetry == 0) fly(minecraft, false, false, true);
            else releaseControls(minecraft);
            return;
        }
        fail();
    }
    /**
     * The target turn rate is sqrt(8 × error), capped at 20 degrees per tick (2 degrees gives 4,
     * 50 gives 20), reached with at most 3.8 of change per call. It snaps straight to the target
     * when within 0.25 degrees or when the current speed would overshoot. Returns the error left
     * after this tick's turn.
     */
    static float steer(float targetYaw) {
        float current = player.m_146908_();
        float delta = Mth.m_14177_(targetYaw - current);
        float desiredSpeed = Math.copySign(Math.min(20, (float) Math.sqrt(8 * Math.abs(delta))), delta);
        yawSpeed += Mth.m_14036_(desiredSpeed - yawSpeed, -3.8F, 3.8F);
        if (Math.abs(delta) < 0.25f || Math.signum(delta) == Math.signum(yawSpeed) && Math.abs(yawSpeed) > Math.abs(delta)) {
            yawSpeed = delta;
        }
        float yaw = current + yawSpeed;
        player.m_146922_(yaw);
        player.m_5616_(yaw);
        nextYaw = yaw;
        return delta - yawSpeed;
    }

    /**
     * Moves the pitch at most 8 degrees per call toward the target.
     */
    static void steerPitch(float targetPitch) {
        float pitch = player.m_146909_();
        nextPitch = pitch + Mth.m_14036_(targetPitch - pitch, -8, 8);
        player.m_146926_(nextPitch);
    }

    /**
     * Interpolates between this tick's prior and next yaw only for the navigated player while
     * automatic navigation runs; everything else keeps the value it was given.
     */
    public static float cameraYaw(Entity entity, float partialTick, float vanillaYaw) {
        return active() && entity == player ? Mth.m_14179_(Mth.m_14036_(partialTick, 0, 1), priorYaw, nextYaw) : vanillaYaw;
    }

    public static float cameraPitch(Entity entity, float partialTick, float vanillaPitch) {
        return active() && entity == player ? Mth.m_14179_(Mth.m_14036_(partialTick, 0, 1), priorPitch, nextPitch) : vanillaPitch;
    }

    /**
     * The new leg starts where the mover stands, and the progress tracking restarts for the new
     * step.
     */
    private static void advanceStep(Vec3 position, int index) {
        previousStep = position;
        next = index;
        frontierWait = 0;
        bestDistance = Double.POSITIVE_INFINITY;
        ticksWithoutProgress = 0;
    }

    /**
     * The ninth detour since the counter last reset fails navigation. The blocked edge is capped
     * at 1.25 blocks from the feet. The trace is kept, so the old route stays visible while
     * replanning.
     */
    private static void requestDetour(Minecraft mc, Vec3 step) {
        if (++replans > 8) {
            fail();
            return;
        }
        Vec3 feet = mover.m_20182_();
        if (detourOrigin == null) {
            detourOrigin = feet;
        }
        double distance = feet.m_82554_(step);
        Vec3 blocked = distance <= 1.25 ? step : feet.m_165921_(step, 1.25 / distance);
        blockedSteps.add(new WalkingRoute.Edge(feet, blocked));
        resetPlan(mc, false, "DETOUR_REPLAN");
    }

    private static void resetPlan(Minecraft mc) {
        resetPlan(mc, true, "RESET_PLAN");
    }

    /**
     * Drops the walking plan and its timers but keeps the blocked edges, the replan count and the
     * destination; the next grounded tick starts a fresh search.
     */
    private static void resetPlan(Minecraft mc, boolean clearTrace, String reason) {
        releaseControls(mc, reason);
        continuation = null;
        search = null;
        route = List.of();
        ticksWithoutProgress = next = initialChunkWait = initialSearchDelay = frontierWait = continuationFailures = continuationDelay = 0;
        waitingForChunks = false;
        if (clearTrace) {
            NavigationTrace.clearRoute();
        }
    }

    /**
     * Records UNREACHABLE, ends navigation, then shows the unreachable message.
     */
    private static void fail() {
        lastEndReason = "UNREACHABLE";
        finishWithReason("UNREACHABLE");
        playerMessage("xaeroearth.navigation.unreachable");
    }

    /**
     * A jump is needed when the step rises more than the mover's step height plus 0.002. Take-off
     * distance is at least 1.06, otherwise the box half-extent in the travel direction plus 0.5,
     * plus 0.16 (0.28 if mover.f_19862_ is set). A 0.6-wide box moving along x gives 0.8 + 0.16 =
     * 0.96, so 1.06 is used.
     */
    private static boolean jumpForStep(Vec3 position, Vec3 step, double height, boolean climbAhead) {
        boolean needsJump = height > NavigationPlatform.stepHeight(mover) + 0.002;
        double dx = step.f_82479_ - position.f_82479_;
        double dz = step.f_82481_ - position.f_82481_;
        double distance = Math.hypot(dx, dz);
        AABB bounds = mover.m_142469_();
        double reachX = 0.5 + (bounds.f_82291_ - bounds.f_82288_) * 0.5;
        double reachZ = 0.5 + (bounds.f_82293_ - bounds.f_82290_) * 0.5;
        double contact = (Math.abs(dx) * reachX + Math.abs(dz) * reachZ) / Math.max(0.001, distance);
        double takeoffDistance = Math.max(1.06, contact + (mover.f_19862_ ? 0.28 : 0.16));
        boolean atTakeoff = climbAhead || distance <= takeoffDistance;
        // For a mount passing m_7132_, a held jump with player.m_108634_() at least 0.8 releases
        // the jump and starts a 12-tick cooldown. Otherwise jump stays held once started, even
        // before take-off distance.
        if (mover instanceof PlayerRideableJumping mount && mount.m_7132_()) {
            if (mountJumpCooldown > 0) {
                mountJumpCooldown--;
                return false;
            }
            if (jump && player.m_108634_() >= 0.8F) {
                mountJumpCooldown = 12;
                return false;
            }
            return needsJump && (jump || atTakeoff);
        }
        return needsJump && NavigationPlatform.onGround(mover) && atTakeoff;
    }

    /**
     * Compares in the horizontal plane against the radius, and vertically against heightTolerance,
     * both using the mover's coordinates.
     */
    private static boolean reached(Vec3 pos, double radius) {
        double x = pos.f_82479_ - mover.m_20185_();
        double z = pos.f_82481_ - mover.m_20189_();
        return x * x + z * z < radius * radius && Math.abs(mover.m_20186_() - pos.f_82480_) < heightTolerance();
    }

    /**
     * In water the mover bobs, so height checks allow 1 block instead of 0.35.
     */
    private static double heightTolerance() {
        return mover.m_20069_() ? 1 : 0.35;
    }

    /**
     * Also stops the TerrainScan that start began; it does this even when no navigation is
     * running.
     */
    public static void cancel() {
        TerrainScan.stop();
        finishWithReason("CANCELLED");
    }

    private static void finish() {
        finishWithReason("ARRIVED");
    }

    /**
     * Does nothing when idle. Keys are released first, because releaseControls reads the held-key
     * flags that are cleared below.
     */
    private static void finishWithReason(String reason) {
        if (goal == null) {
            return;
        }
        lastEndReason = reason;
        Minecraft minecraft = Minecraft.m_91087_();
        releaseControls(minecraft);
        NavigationPlatform.clearDistance(minecraft);
        level = null;
        player = null;
        mover = null;
        goal = null;
        route = List.of();
        continuation = null;
        search = null;
        flight = null;
        swim = null;
        swimEnterWait = swimRetry = 0;
        blockedSteps.clear();
        destination = null;
        previousStep = null;
        detourOrigin = null;
        NavigationTrace.stop();
        next = ticksWithoutProgress = mountJumpCooldown = replans = initialChunkWait = initialSearchDelay = frontierWait = continuationFailures = continuationDelay = continuationStitches = 0;
        waitingForChunks = false;
        lastControlReleaseReason = reason;
        yawSpeed = 0;
        submergedDestination = airborne = sprintRequested = automatic = false;
        previousAirPosition = null;
        hudCooldown = rocketCooldown = heldTicks = 0;
        Arrays.fill(heldDirections, false);
        Arrays.fill(lastPress, 0L);
    }

    /**
     * True only for automatic navigation; manual route tracing does not count.
     */
    public static boolean active() {
        return goal != null && automatic;
    }

    /**
     * Turns on sprinting for the rest of an automatic run; returns false when nothing is running.
     */
    public static boolean requestSprint() {
        if (!active()) {
            return false;
        }
        sprintRequested = true;
        return true;
    }

    /**
     * Cancels navigation in either mode and returns whether one was running.
     */
    public static boolean cancelWithEscape() {
        if (goal == null) {
            return false;
        }
        cancel();
        return true;
    }

    /**
     * action 1 records a press and action 0 a release; other values change nothing. A second press
     * of the same direction within 400 ms cancels navigation and returns false. Returns false when
     * automatic navigation is not running.
     */
    public static boolean manualMovement(int direction, int action) {
        if (!active()) {
            return false;
        }
        if (action == 1) {
            long now = System.nanoTime();
            // A quick second press of the same key cancels navigation.
            if (lastPress[direction] != 0 && now - lastPress[direction] <= 400_000_000L) {
                cancel();
                return false;
            }
            lastPress[direction] = now;
            heldDirections[direction] = true;
        } else if (action == 0) {
            heldDirections[direction] = false;
        }
        return true;
    }

    private static void releaseControls(Minecraft minecraft) {
        releaseControls(minecraft, "RELEASE");
    }

    /**
     * The reason is recorded only when something was actually held, so an idle release does not
     * overwrite the last real one.
     */
    private static void releaseControls(Minecraft minecraft, String reason) {
        if (forward || strafeLeft || strafeRight || jump || descend || sprintOwned) {
            lastControlReleaseReason = reason;
        }
        if (forward) minecraft.f_91066_.f_92085_.m_7249_(false);
        if (strafeLeft) minecraft.f_91066_.f_92086_.m_7249_(false);
        if (strafeRight) minecraft.f_91066_.f_92088_.m_7249_(false);
        if (jump) minecraft.f_91066_.f_92089_.m_7249_(false);
        if (descend) minecraft.f_91066_.f_92090_.m_7249_(false);
        if (sprintOwned) {
            NavigationPlatform.routeSprint(minecraft, false);
        }
        sprintOwned = strafeRight = strafeLeft = descend = jump = forward = false;
    }

    public static void playerMessage(String key) {
        NavigationPlatform.message(Minecraft.m_91087_(), key);
    }

    private PlayerNavigation() {
    }
}

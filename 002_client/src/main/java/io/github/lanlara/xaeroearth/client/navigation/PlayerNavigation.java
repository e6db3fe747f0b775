/*
 * Drives the local player, or a vehicle the player controls, toward a target block. In automatic
 * mode it presses movement keys and turns the view every tick; otherwise it only traces the route
 * and reports the distance. All state is static: start() opens a session, tick() runs once per
 * client tick, and finishWithReason ends it for arrival, cancel or failure. Each tick, tick()
 * picks flight, swimming or walking. Walking follows WalkingRoute step points through the index
 * next, with previousStep as the anchor of the current leg. It appends continuation plans near the
 * route's end and replans around blocked edges. The camera hooks smooth the rotation between
 * ticks, and manual key input can hand control back or cancel.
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
import org.lwjgl.glfw.GLFW;

public final class PlayerNavigation {
    /**
     * Horizontal radius used by reached() for ordinary steps and for a final step that is only a
     * frontier; a final step that is the destination uses 0.65 instead.
     */
    private static final double ARRIVAL_RADIUS = 0.4;
    /**
     * A continuation search is only launched once the confirmed path still ahead is no longer than
     * this many blocks.
     */
    private static final double PLANNING_HORIZON = 224.0;

    private static ClientLevel level;
    private static LocalPlayer player;
    /**
     * Entity whose position, collisions and ground state drive the route: the player, or their
     * vehicle when started while controlling one.
     */
    private static Entity mover;
    /**
     * Non-null exactly while a session runs; finishWithReason returns early on null, so this also
     * acts as the session flag.
     */
    private static BlockPos goal;
    private static List<Vec3> route = List.of();
    /**
     * search produced the current route; continuation is a second search from the route's end
     * whose plan gets appended, null when none is pending.
     */
    private static WalkingRoute search, continuation;
    private static FlightNavigation flight;
    private static SwimmingNavigation swim;
    /**
     * Ticks left after a BLOCKED swim result before swim mode may be tried again.
     */
    private static int swimRetry;
    private static int swimEnterWait;
    /**
     * Edges the walking search must avoid. requestDetour fills it; it is cleared once the mover
     * gets 4 blocks from detourOrigin, or when the session ends.
     */
    private static final List<WalkingRoute.Edge> blockedSteps = new ArrayList<>(4);
    /**
     * destination is the point shown by the trace and HUD. previousStep is the start of the
     * current leg: the mover's position when the current step became the target. detourOrigin is
     * where the current run of detours began.
     */
    private static Vec3 destination, previousStep, detourOrigin;
    private static boolean endsAtDestination, submergedDestination;
    private static int next;
    private static int ticksWithoutProgress;
    private static int replans;
    private static int initialSearchDelay;
    private static int initialChunkWait, continuationDelay, continuationFailures, frontierWait;
    /**
     * Smallest squared distance to the current step since it became active; a tick only counts as
     * progress when it beats this by 0.005.
     */
    private static double bestDistance;
    private static float yawSpeed;
    /**
     * Endpoints the camera hooks interpolate between. tick() sets both to the current rotation,
     * then steer and steerPitch move only the next values.
     */
    private static float priorYaw, nextYaw, priorPitch, nextPitch;
    private static boolean automatic;
    private static boolean sprintRequested;
    /**
     * Record which inputs this class itself pressed, so releaseControls lifts only those and
     * leaves the player's own key state alone.
     */
    private static boolean sprintOwned, forward, jump, descend, airborne, strafeLeft, strafeRight;
    private static int rocketCooldown;
    private static int hudCooldown;
    private static Vec3 previousAirPosition;
    private static double closestAirDistance;
    private static int mountJumpCooldown;

    /**
     * Indices into heldDirections and lastPress; tick() also uses them as bit positions, so
     * forward is bit 1, left 2, back 4 and right 8.
     */
    public static final int FORWARD_KEY = 0;
    public static final int LEFT_KEY = 1;
    public static final int BACK_KEY = 2;
    public static final int RIGHT_KEY = 3;
    private static final boolean[] heldDirections = new boolean[4];
    private static final long[] lastPress = new long[4];
    private static int heldTicks;
    /**
     * Holds "ACTIVE" while running, and after an end the reason passed to finishWithReason.
     */
    private static String lastEndReason = "";
    private static String lastControlReleaseReason = "NONE";
    private static int continuationStitches;
    private static boolean waitingForChunks;

    public record Diagnostics(
            String endReason,
            String lastReleaseReason,
            double remainingConfirmed,
            boolean continuationActive,
            int continuationStitches,
            boolean waitingForChunks,
            int routeSteps,
            int nextStep,
            boolean endsAtDestination
    ) {
    }

    public static String lastEndReason() {
        return lastEndReason;
    }

    /**
     * remainingConfirmed is the path length from the mover through every unvisited step, and 0
     * with no mover or an empty route.
     */
    public static Diagnostics diagnostics() {
        double ahead = mover == null || route.isEmpty() ? 0.0
                : remainingConfirmedDistance(mover.position());
        return new Diagnostics(lastEndReason, lastControlReleaseReason, ahead, continuation != null,
                continuationStitches, waitingForChunks, route.size(), next, endsAtDestination);
    }

    public static boolean start(BlockPos target) {
        return start(target, true);
    }

    public static boolean start(BlockPos target, boolean autopilot) {
        Minecraft mc = Minecraft.getInstance();
        // Sprint intent is read before cancel(), because cancel() can switch off a sprint this
        // class was holding for the previous session.
        boolean sprint = mc.player != null && (mc.player.isSprinting() || mc.options.keySprint.isDown());
        cancel();

        // Returns false with no session open if the player is missing, dead or spectating, or if
        // the target block lies outside the world border.
        if (mc.player == null || mc.level == null || !mc.player.isAlive() || mc.player.isSpectator()
                || !NavigationPlatform.withinBorder(mc.level, new AABB(target))) return false;
        Entity vehicle = mc.player.getVehicle();
        // A vehicle steered by someone else refuses autopilot; in manual mode the player's own
        // position is followed instead.
        if (vehicle != null && vehicle.getControllingPassenger() != mc.player) {
            if (autopilot) return false;
            vehicle = null;
        }
        level = mc.level;
        player = mc.player;
        mover = vehicle == null ? player : vehicle;
        automatic = autopilot;
        sprintRequested = sprint;
        goal = target.immutable();
        lastEndReason = "ACTIVE";
        destination = Vec3.atBottomCenterOf(goal);
        priorYaw = nextYaw = player.getYRot();
        priorPitch = nextPitch = player.getXRot();
        NavigationTrace.start(level, mover, destination);
        TerrainScan.start(level, player.position(), player.getYRot());
        return true;
    }

    /**
     * Called every client tick. Terrain scanning runs even with no session. Checks run in this
     * order: session validity, screen pause, manual override, flight, swimming, then walking.
     */
    public static void tick(boolean screenOpen) {
        if (!screenOpen) TerrainScan.tick(Minecraft.getInstance().level);
        if (goal == null) return;

        Minecraft mc = Minecraft.getInstance();
        // Ends the session if the level or player object changed, the player died or became a
        // spectator, or the mover died. A mover-is-player autopilot also ends when the player
        // mounts something. A vehicle session ends when the player leaves it or stops controlling
        // it.
        if (mc.level != level || mc.player != player || !player.isAlive() || player.isSpectator()
                || !mover.isAlive() || (mover == player
                ? automatic && player.isPassenger()
                : player.getVehicle() != mover || mover.getControllingPassenger() != player)) {
            cancel();
            return;
        }

        // An open screen pauses autopilot without ending it: keys are released, manual-hold
        // tracking is cleared and the camera snaps to the real rotation.
        if (screenOpen && automatic) {
            heldTicks = 0;
            Arrays.fill(heldDirections, false);
            Arrays.fill(lastPress, 0L);
            releaseControls(mc, "SCREEN_OPEN");
            priorYaw = nextYaw = player.getYRot();
            priorPitch = nextPitch = player.getXRot();
            yawSpeed = 0.0F;
            return;
        }
        if (automatic) {
            // Mask of held directions, e.g. forward plus right gives 1 | 8 = 9. After 12 straight
            // ticks with any direction held, the session is cancelled. Those keys are then pressed
            // again, since cancel() released them, so the player keeps moving manually.
            int pressed = 0;
            for (int i = 0; i < heldDirections.length; i++) {
                if (heldDirections[i]) pressed |= 1 << i;
            }
            heldTicks = pressed == 0 ? 0 : heldTicks + 1;
            if (heldTicks >= 12) {
                cancel();
                if ((pressed & 1) != 0) mc.options.keyUp.setDown(true);
                if ((pressed & 2) != 0) mc.options.keyLeft.setDown(true);
                if ((pressed & 4) != 0) mc.options.keyDown.setDown(true);
                if ((pressed & 8) != 0) mc.options.keyRight.setDown(true);
                return;
            }
        }

        priorYaw = nextYaw = player.getYRot();
        priorPitch = nextPitch = player.getXRot();
        Vec3 position = mover.position();
        // After moving 4 blocks (16 squared) from where detours began, the detour budget and the
        // avoided edges start over.
        if (detourOrigin != null && position.distanceToSqr(detourOrigin) >= 16.0) {
            detourOrigin = null;
            replans = 0;
            blockedSteps.clear();
        }
        // The HUD distance refreshes every 10 ticks: the counter is tested before decrementing,
        // and 9 is reset after each refresh. updateDestination sets it to 0 to force an immediate
        // refresh.
        if (hudCooldown-- <= 0 && !screenOpen) {
            NavigationPlatform.distance(mc, automatic, NavigationTrace.remainingBlocks(position));
            hudCooldown = 9;
        }

        // Flight branch, for elytra or ability flight on foot. On the first airborne tick any walk
        // or swim plan is dropped and a FlightNavigation is built from the current position.
        if (mover == player && (player.isFallFlying()
                || player.getAbilities().flying)) {
            if (!airborne) {
                swim = null;
                resetPlan(mc);
                updateDestination(Vec3.atBottomCenterOf(goal));
                airborne = true;
                previousAirPosition = position;
                closestAirDistance = position.distanceTo(destination);
                flight = new FlightNavigation(position);
            }
            // Arrival is tested with both the previous and the current position.
            if (FlightNavigation.reached(previousAirPosition, position, destination)) {
                finish();
                return;
            }
            previousAirPosition = position;
            double remaining = position.distanceTo(destination);
            // Progress means getting at least 0.2 blocks closer than the best so far; an automatic
            // session fails after more than 100 ticks without it.
            if (remaining < closestAirDistance - 0.2) {
                closestAirDistance = remaining;
                ticksWithoutProgress = 0;
            } else if (automatic && ++ticksWithoutProgress > 100) {
                fail();
                return;
            }
            rocketCooldown = flight.tick(mc, level, player, destination, automatic, rocketCooldown);
            return;
        }
        boolean swimming = mover.isInWater();
        boolean grounded = NavigationPlatform.onGround(mover) || swimming;
        // A plan made before takeoff no longer matches where the mover landed, so it is discarded.
        if (airborne) {
            flight = null;
            resetPlan(mc);
            airborne = false;
        }
        boolean submergedTarget = mover == player
                && SwimmingNavigation.submerged(level, goal);
        // When the goal switches between dry and submerged, swim state and the plan are rebuilt
        // from scratch.
        if (submergedTarget != submergedDestination) {
            submergedDestination = submergedTarget;
            swim = null;
            swimEnterWait = 0;
            swimRetry = 0;
            resetPlan(mc);
        }
        if (swimRetry > 0) swimRetry--;
        // Swim mode starts only in water with a submerged goal. A swimmer must already exist, or
        // the retry wait must have expired with water found just above the feet.
        if (swimming && submergedTarget && (swim != null
                || swimRetry == 0 && SwimmingNavigation.waterAt(level, position.add(0.0, 0.02, 0.0)))) {
            if (swim == null) {
                resetPlan(mc);
                swim = new SwimmingNavigation();
                updateDestination(Vec3.atBottomCenterOf(goal));
            }
            swimEnterWait = 0;
            SwimmingNavigation.Result result = swim.tick(level, mover, destination, automatic);
            switch (result.state()) {
                case ARRIVED -> {
                    finish();
                    return;
                }
                // A blocked swim falls through to the walking code on this same tick, and swimming
                // is not retried for 80 ticks.
                case BLOCKED -> {
                    swim = null;
                    swimRetry = 80;
                    resetPlan(mc);
                }
                case PLANNING -> {
                    if (automatic) fly(mc, false, false, false);
                    return;
                }
                case MOVING -> {
                    if (automatic) steerSwim(mc, position, result.step());
                    return;
                }
            }
        } else if (swim != null) {
            swim = null;
            resetPlan(mc);
        }
        // While walking the view is levelled, moving at most 8 degrees of pitch per tick.
        if (automatic) steerPitch(0.0F);

        // A new walking search starts only from ground or water, and after any post-chunk-wait
        // delay.
        if (search == null) {
            if (!grounded) return;
            if (initialSearchDelay > 0) {
                initialSearchDelay--;
                return;
            }
            if (automatic && mover == player && player.isEyeInFluid(FluidTags.WATER)) {
                // Surface first; the route search starts once the eyes are out of the water.
                jump = true;
                mc.options.keyJump.setDown(true);
                return;
            }
            // Union of the mover's and player's boxes, shrunk by 0.002 and made relative to the
            // feet, so clearance is checked for a rider and mount together.
            AABB footprint = mover.getBoundingBox()
                    .minmax(player.getBoundingBox())
                    .deflate(0.002)
                    .move(-position.x, -position.y, -position.z);
            // A submerged goal is walked to its surface point, while the displayed destination
            // stays at the goal itself.
            Vec3 walkGoal = submergedTarget
                    ? SwimmingNavigation.surface(level, goal) : Vec3.atBottomCenterOf(goal);
            search = new WalkingRoute(level, mover, footprint, position, walkGoal, blockedSteps);
            updateDestination(submergedTarget
                    ? Vec3.atBottomCenterOf(goal) : search.destination());
            releaseControls(mc, waitingForChunks
                    ? "INITIAL_UNLOADED_CHUNK" : "INITIAL_SEARCH");
        }

        if (route.isEmpty()) {
            // A null plan means the search is still working. An empty plan means: arrived (swim
            // down or finish); waiting on unloaded chunks (a new search after 2 ticks, failing
            // after more than 100 waits); or unreachable.
            WalkingRoute.Plan plan = search.advance(false, false);
            if (plan == null) return;
            route = plan.steps();
            if (route.isEmpty()) {
                if (plan.arrives()) {
                    if (submergedTarget) enterWater(mc, swimming);
                    else finish();
                } else if (plan.waitingForChunks()) {
                    waitingForChunks = true;
                    search = null;
                    initialSearchDelay = 2;
                    releaseControls(mc, "INITIAL_UNLOADED_CHUNK");
                    if (++initialChunkWait > 100) fail();
                } else fail();
                return;
            }
            waitingForChunks = false;
            initialChunkWait = 0;
            endsAtDestination = plan.arrives();
            // The shown destination becomes the route's last step, which can differ from the
            // goal's block centre.
            if (endsAtDestination && !submergedTarget) updateDestination(route.get(route.size() - 1));
            // The first leg is anchored at the mover's current position.
            previousStep = position;
            next = 0;
            bestDistance = Double.POSITIVE_INFINITY;
        }
        // May replace the route with a stitched one and reset next to 0.
        extendRoute();

        if (!grounded) {
            // Height is clamped between the leg's endpoint heights so the trace line starts on the
            // leg even mid-jump.
            Vec3 traceStart = new Vec3(position.x,
                    Mth.clamp(position.y, Math.min(previousStep.y, route.get(next).y),
                            Math.max(previousStep.y, route.get(next).y)),
                    position.z);
            NavigationTrace.route(traceStart, previousStep, route, next);
            if (automatic) {
                if (strafeLeft) mc.options.keyLeft.setDown(false);
                if (strafeRight) mc.options.keyRight.setDown(false);
                strafeLeft = strafeRight = false;
                // In the air: no strafing, only steering toward the landing step when needed.
                Vec3 landing = route.get(next);
                boolean exitingWater = !mover.isInWater() && SwimmingNavigation.waterAt(
                        level, position.add(0.0, -0.35, 0.0));
                // Forward is cut once the mover is over the landing step, at or above its height,
                // if that step ends the route or precedes a sharp turn, so momentum does not carry
                // past it.
                boolean stopOnLanding = (next + 1 == route.size()
                        && endsAtDestination)
                        || (next + 1 < route.size() && sharpTurn(
                        previousStep, landing, route.get(next + 1)));
                if (stopOnLanding && position.y >= landing.y - 0.05
                        && passedWaypoint(position, landing)) {
                    yawSpeed = 0.0F;
                    jump = false;
                    mc.options.keyJump.setDown(false);
                    forward = false;
                    mc.options.keyUp.setDown(false);
                    if (sprintOwned) NavigationPlatform.routeSprint(mc, false);
                    sprintOwned = false;
                } else if (exitingWater || !forward && landing.y > position.y - 0.35
                        && WalkingRoute.horizontal(position, landing) > 0.25) {
                    float delta = WalkingRoute.horizontal(position, landing) > 0.05
                            ? steer(heading(position, landing)) : 0.0F;
                    forward = Math.abs(delta) < 40.0F;
                    mc.options.keyUp.setDown(forward);
                    // Jump is held when leaving water into a wall toward a higher step, except for
                    // a player allowed to fly.
                    boolean boostVault = exitingWater
                            && landing.y > position.y + 0.05
                            && mover.horizontalCollision && (mover != player
                            || !player.getAbilities().mayfly);
                    jump = boostVault;
                    mc.options.keyJump.setDown(boostVault);
                } else {
                    yawSpeed = 0.0F;
                    jump = false;
                    mc.options.keyJump.setDown(false);
                }
            }
            return;
        }
        search.refreshFooting();
        // Skips every step already reached, or passed while within 0.7 of the leg, as long as the
        // following leg is traversable.
        while (next + 1 < route.size() && canAdvance(position)) {
            advanceStep(position, next + 1);
        }
        // Scans up to 4 steps ahead from the farthest down, so the first flat, straight reach
        // within 3.6 blocks wins.
        for (int candidate = Math.min(next + 4, route.size() - 1);
             candidate > next; candidate--) {
            if (WalkingRoute.horizontal(position, route.get(candidate)) > 3.6) continue;
            if (search.flat(position, route.get(candidate))) {
                advanceStep(position, candidate);
                break;
            }
        }
        Vec3 step = route.get(next);
        boolean last = next + 1 == route.size();
        // crossed: beyond the step along the leg direction. nearLeg: within 0.7 blocks of the leg
        // segment. atHeight: within 0.35 on land or 1.0 in water.
        boolean crossed = passedWaypoint(position, step);
        boolean nearLeg = !offSegment(position, step, 0.7);
        boolean atHeight = Math.abs(position.y - step.y) < heightTolerance();
        // When the last step is not the destination, the route ends at a planning frontier. The
        // mover waits there for a continuation. It fails only after more than 100 waiting ticks
        // with no continuation pending and at least two failed continuations.
        if (last && (reached(step, endsAtDestination ? 0.65 : ARRIVAL_RADIUS)
                || (crossed && atHeight && nearLeg))) {
            if (endsAtDestination && submergedTarget) enterWater(mc, swimming);
            else if (endsAtDestination) finish();
            else {
                releaseControls(mc, waitingForChunks
                        ? "FRONTIER_UNLOADED_CHUNK" : "FRONTIER_WAITING_CONTINUATION");
                if (!waitingForChunks && ++frontierWait > 100 && continuation == null
                        && continuationFailures >= 2) fail();
            }
            return;
        }
        // If the step cannot be stood on, or was overshot, the mover tries to rejoin one of the
        // next 8 steps within 6 blocks that is directly traversable. Otherwise it requests a
        // detour.
        if (!search.standing(step) || (crossed && (atHeight || !nearLeg
                || passedBy(position, step, 0.25)))) {
            boolean rejoined = false;
            for (int candidate = next + 1;
                 candidate < route.size() && candidate <= next + 8; candidate++) {
                Vec3 point = route.get(candidate);
                if (WalkingRoute.horizontal(position, point) > 6.0) continue;
                if (search.traversable(position, point)) {
                    advanceStep(position, candidate);
                    rejoined = true;
                    break;
                }
            }
            if (rejoined) {
                step = route.get(next);
                last = next + 1 == route.size();
                crossed = passedWaypoint(position, step);
                nearLeg = !offSegment(position, step, 0.7);
                atHeight = Math.abs(position.y - step.y) < heightTolerance();
            } else {
                requestDetour(mc, step);
                return;
            }
        }
        // In manual mode drifting more than 1.25 blocks off the leg, or an untraversable leg,
        // discards the plan; a new one is searched on the next tick.
        if (!automatic) {
            if (offSegment(position, step, 1.25) || !search.traversable(position, step)) resetPlan(mc);
            else NavigationTrace.route(position, previousStep, route, next);
            return;
        }

        double x = step.x - position.x;
        double z = step.z - position.z;
        double distance = x * x + z * z;
        double height = step.y - position.y;
        if (offSegment(position, step, 0.7) && !search.traversable(position, step)) {
            // Off the current leg with no clear way to the step: replan around it.
            requestDetour(mc, step);
            return;
        }
        // On a level leg more than 0.5 blocks away (distance is squared), the next 1.25 blocks of
        // straight line must be flat; e.g. a step 5 blocks off checks a quarter of the way.
        if (Math.abs(height) <= 0.002 && distance > 0.25) {
            Vec3 lane = position.lerp(step, Math.min(1.0, 1.25 / Math.sqrt(distance)));
            if (!search.flat(position, lane)) {
                requestDetour(mc, step);
                return;
            }
        }
        NavigationTrace.route(position, previousStep, route, next);
        // Progress is measured by squared 3D distance to the step; more than 38 ticks without
        // improvement triggers a detour.
        double remaining = distance + height * height;
        if (remaining < bestDistance - 0.005) {
            bestDistance = remaining;
            ticksWithoutProgress = 0;
        } else if (++ticksWithoutProgress > 38) {
            requestDetour(mc, step);
            return;
        }
        Vec3 corner = lookAhead(position, step);
        // lookAhead returns the step object itself when it does not cut the corner, so the
        // identity test selects the leg-following aim instead.
        Vec3 aim = corner == step ? forwardAim(position, step) : corner;
        float delta = WalkingRoute.horizontal(position, aim) > 0.01
                ? steer(heading(position, aim)) : 0.0F;
        // Velocity component toward the step; coast when momentum alone will carry us there.
        double remainingInDirection = (x * mover.getDeltaMovement().x
                + z * mover.getDeltaMovement().z) / Math.max(0.001, Math.sqrt(distance));
        // Forward is released near the final destination step when the per-tick velocity toward it
        // plus 0.4 covers the rest. E.g. 0.5 blocks left at 0.15 per tick gives 0.5 < 0.55, so the
        // mover coasts.
        boolean coast = last && endsAtDestination
                && Math.abs(height) < 0.25
                && remainingInDirection > 0.0
                && Math.sqrt(distance) < ARRIVAL_RADIUS + remainingInDirection;
        double speed = Math.sqrt(mover.getDeltaMovement().horizontalDistanceSqr());
        // Forward is released ahead of a sharp turn within 0.32 + 3 × speed blocks of the corner;
        // at 0.2 blocks per tick that is 0.92 blocks.
        boolean braking = !last && corner == step && atHeight && speed > 0.1
                && WalkingRoute.horizontal(position, step)
                < 0.32 + 3.0 * speed && sharpTurn(previousStep, step, route.get(next + 1));
        forward = Math.abs(delta) < 22.0F && !coast && !braking;
        strafeLeft = strafeRight = false;
        // For turns of 22 to 112.5 degrees on land, the mover strafes instead of waiting to face
        // the step. Under 67.5 degrees it moves diagonally forward and to the side; above that it
        // moves sideways only. The strafe is used only if a probe 0.45 blocks that way is flat.
        if (!swimming && !coast && atHeight && Math.abs(delta) >= 22.0F
                        && Math.abs(delta) < 112.5F) {
            boolean moveForward = Math.abs(delta) < 67.5F;
            boolean moveLeft = delta < 0.0F;
            double yaw = Math.toRadians(player.getYRot());
            double dx = (moveForward ? -Math.sin(yaw) : 0.0)
                    + (moveLeft ? Math.cos(yaw) : -Math.cos(yaw));
            double dz = (moveForward ? Math.cos(yaw) : 0.0)
                    + (moveLeft ? Math.sin(yaw) : -Math.sin(yaw));
            double length = Math.hypot(dx, dz);
            Vec3 probe = position.add(dx * 0.45 / length, 0.0, dz * 0.45 / length);
            if (search.flat(position, probe)) {
                forward = moveForward;
                strafeLeft = moveLeft;
                strafeRight = !moveLeft;
            }
        }
        boolean climbAhead = mover.horizontalCollision && search.climbAhead(position, step);
        // Jump in water always. On land it needs a heading within 16 degrees, being near the leg
        // or climbing, not having passed the step, and jumpForStep agreeing.
        jump = swimming || forward && Math.abs(delta) < 16.0F
                && (nearLeg || climbAhead) && !crossed
                && jumpForStep(position, step, height, climbAhead);
        mc.options.keyUp.setDown(forward);
        mc.options.keyLeft.setDown(strafeLeft);
        mc.options.keyRight.setDown(strafeRight);
        // Sprint needs the player on foot, a sprint request, forward held, food above 6 or flight
        // ability, no item in use and no sneaking. The last sprint state is kept so it can be
        // switched off.
        boolean sprint = sprintRequested && mover == player && forward
                && (player.getAbilities().mayfly
                || player.getFoodData().getFoodLevel() > 6)
                && !player.isUsingItem() && !player.isShiftKeyDown();
        if (sprint || sprintOwned) NavigationPlatform.routeSprint(mc, sprint);
        sprintOwned = sprint;
        // A player who may fly jumps on land through jumpFromGround rather than the jump key.
        boolean creativeGroundJump = jump && !swimming && mover == player
                && player.getAbilities().mayfly;
        mc.options.keyJump.setDown(jump && !creativeGroundJump);
        if (creativeGroundJump) player.jumpFromGround();
    }

    /**
     * Straight-line length from the position through each remaining step in order, starting at
     * index next.
     */
    private static double remainingConfirmedDistance(Vec3 position) {
        double ahead = 0.0;
        Vec3 from = position;
        for (int i = next; i < route.size(); i++) {
            Vec3 to = route.get(i);
            ahead += from.distanceTo(to);
            from = to;
        }
        return ahead;
    }

    /**
     * The continuation delay counts down only while the remaining path is within the horizon.
     * Plans are requested as urgent when under 14 blocks remain.
     */
    private static void extendRoute() {
        if (endsAtDestination || route.isEmpty()) return;
        Vec3 end = route.get(route.size() - 1);
        double ahead = remainingConfirmedDistance(mover.position());
        if (continuation == null) {
            if (ahead > PLANNING_HORIZON || continuationDelay-- > 0) return;
            continuation = search.continueFrom(end, blockedSteps);
        }
        boolean urgent = ahead < 14.0;
        WalkingRoute.Plan plan = continuation.advance(true, urgent);
        if (plan == null) return;
        if (!submergedDestination && (!plan.steps().isEmpty() || plan.arrives())) {
            List<Vec3> approach = plan.steps();
            updateDestination(plan.arrives() && !approach.isEmpty()
                    ? approach.get(approach.size() - 1)
                    : continuation.destination());
        }
        continuation = null;
        // An empty continuation retries after 2 ticks when chunks are unloaded; otherwise it
        // retries after 4 ticks and counts as a failure.
        if (plan.steps().isEmpty()) {
            endsAtDestination = plan.arrives();
            waitingForChunks = plan.waitingForChunks();
            if (waitingForChunks) continuationDelay = 2;
            else {
                continuationDelay = 4;
                continuationFailures++;
            }
            return;
        }
        waitingForChunks = false;
        List<Vec3> incoming = plan.steps();
        // If the continuation's first point repeats the old end (within 0.01 blocks), it is
        // skipped. Steps before next are dropped, so next restarts at 0 on the same point, and
        // previousStep still anchors the leg.
        int startIndex = !incoming.isEmpty()
                && incoming.get(0).distanceToSqr(end) < 1.0E-4 ? 1 : 0;
        ArrayList<Vec3> joined = new ArrayList<>(
                route.size() - next + incoming.size() - startIndex);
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
     * Only an actual change reaches the trace, and it also forces an immediate HUD refresh.
     */
    private static void updateDestination(Vec3 point) {
        if (point.equals(destination)) return;
        destination = point;
        NavigationTrace.updateDestination(point);
        hudCooldown = 0;
    }

    private static Vec3 forwardAim(Vec3 position, Vec3 step) {
        // Aim 1.25 blocks ahead of our projection onto the current leg, never behind its start.
        double dx = step.x - previousStep.x;
        double dz = step.z - previousStep.z;
        double length = Math.hypot(dx, dz);
        if (length < 0.01) return step;
        dx /= length;
        dz /= length;
        // Example: leg from x=0 to x=4 with the mover at x=1 gives along 1 and an aim at x=2.25.
        double along = (position.x - previousStep.x) * dx
                + (position.z - previousStep.z) * dz;
        double look = Math.max(0.0, along) + 1.25;
        return previousStep.add(dx * look, 0.0, dz * look);
    }

    private static Vec3 lookAhead(Vec3 position, Vec3 step) {
        // Corner cutting is considered only within 1.2 blocks of the step, aiming 0.65 blocks
        // along the following leg.
        if (next + 1 >= route.size() || WalkingRoute.horizontal(position, step) > 1.2) return step;
        Vec3 following = route.get(next + 1);
        double length = WalkingRoute.horizontal(step, following);
        // Cut the corner toward the following step only if the shortcut is flat.
        if (length <= 0.01) return step;
        Vec3 look = step.lerp(following, Math.min(1.0, 0.65 / length));
        return search.flat(position, look) ? look : step;
    }

    /**
     * True when the step is within ARRIVAL_RADIUS, or passed while within 0.7 of the leg, at step
     * height, with the start of the next leg traversable.
     */
    private static boolean canAdvance(Vec3 position) {
        Vec3 step = route.get(next);
        Vec3 following = route.get(next + 1);
        if (Math.abs(position.y - step.y) >= heightTolerance()) return false;
        // On long level legs only the first 1.4 blocks toward the following step are checked.
        double distance = WalkingRoute.horizontal(step, following);
        if (distance > 1.4 && Math.abs(following.y - step.y) <= 0.002) {
            following = step.lerp(following, 1.4 / distance);
        }
        return (reached(step, ARRIVAL_RADIUS) || (passedWaypoint(position, step)
                && !offSegment(position, step, 0.7))) && search.traversable(position, following);
    }

    /**
     * A turn is sharp when the cosine between incoming and outgoing directions is below 0.65, a
     * turn of more than about 49.5 degrees. Legs of near-zero length never count.
     */
    private static boolean sharpTurn(Vec3 from, Vec3 corner, Vec3 to) {
        double incomingX = corner.x - from.x;
        double incomingZ = corner.z - from.z;
        double outgoingX = to.x - corner.x;
        double outgoingZ = to.z - corner.z;
        double scale = Math.hypot(incomingX, incomingZ)
                * Math.hypot(outgoingX, outgoingZ);
        return scale > 0.001 && incomingX * outgoingX + incomingZ * outgoingZ
                < 0.65 * scale;
    }

    private static boolean passedWaypoint(Vec3 position, Vec3 step) {
        return passedBy(position, step, 0.0);
    }

    /**
     * True when the mover is more than margin blocks beyond the step, measured along the leg
     * direction. With a zero-length leg it is never true.
     */
    private static boolean passedBy(Vec3 position, Vec3 step, double margin) {
        Vec3 direction = step.subtract(previousStep);
        return (position.x - step.x) * direction.x
                + (position.z - step.z) * direction.z
                > margin * Math.hypot(direction.x, direction.z);
    }

    /**
     * Distance from the position to the leg segment clamped to its ends; legs shorter than 0.01
     * blocks never count as off.
     */
    private static boolean offSegment(Vec3 position, Vec3 end, double tolerance) {
        Vec3 start = previousStep;
        double dx = end.x - start.x;
        double dz = end.z - start.z;
        double length = dx * dx + dz * dz;
        if (length < 1.0E-4) return false;
        double t = Mth.clamp(((position.x - start.x) * dx
                + (position.z - start.z) * dz) / length, 0.0, 1.0);
        return Math.hypot(position.x - (start.x + dx * t),
                position.z - (start.z + dz * t)) > tolerance;
    }

    /**
     * Yaw in the game's convention: heading toward +z gives 0 and toward -x gives 90.
     */
    static float heading(Vec3 from, Vec3 to) {
        return (float) Math.toDegrees(Math.atan2(from.x - to.x, to.z - from.z));
    }

    /**
     * Records the pressed keys as well as setting them, so releaseControls can undo all three
     * later.
     */
    static void fly(Minecraft minecraft, boolean advance, boolean ascend, boolean lower) {
        forward = advance;
        jump = ascend;
        descend = lower;
        minecraft.options.keyUp.setDown(advance);
        minecraft.options.keyJump.setDown(ascend);
        minecraft.options.keyShift.setDown(lower);
    }

    private static void steerSwim(Minecraft minecraft, Vec3 from, Vec3 to) {
        double horizontal = WalkingRoute.horizontal(from, to);
        double height = to.y - from.y;
        float delta = horizontal > 0.08 ? steer(heading(from, to)) : 0.0F;
        // Pitch follows the elevation angle, clamped to ±80, with horizontal distance floored at
        // 0.08 so a step straight above or below gives a steep rather than undefined angle.
        steerPitch((float) Mth.clamp(-Math.toDegrees(Math.atan2(height,
                Math.max(0.08, horizontal))), -80.0, 80.0));
        // Height error minus 1.5 ticks of current vertical velocity, so ascent or descent stops
        // before overshooting; ±0.2 is the dead band.
        double vertical = height - mover.getDeltaMovement().y * 1.5;
        fly(minecraft, horizontal > 0.2 && Math.abs(delta) < 22.0F,
                vertical > 0.2, vertical < -0.2);
        boolean sprint = forward && sprintRequested && !descend
                && (player.getAbilities().mayfly
                || player.getFoodData().getFoodLevel() > 6);
        if (sprint || sprintOwned) NavigationPlatform.routeSprint(minecraft, sprint);
        sprintOwned = sprint;
    }

    /**
     * Used when the walk reached the surface above a submerged goal. It presses sneak for up to 60
     * in-water ticks, or idles while a swim retry is pending, then fails. Manual sessions are left
     * untouched.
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
     * Returns the angle still left after this tick's turn. Example: 50 degrees off from rest wants
     * min(20, √400) = 20 degrees per tick, but speed can change only 3.8 per tick. So the view
     * turns 3.8 and 46.2 is returned. The speed snaps to the remaining angle when under 0.25 or
     * when it would overshoot.
     */
    static float steer(float targetYaw) {
        float current = player.getYRot();
        float delta = Mth.wrapDegrees(targetYaw - current);
        // Turn speed follows a square-root profile of the remaining angle, with limited acceleration.
        float desiredSpeed = Math.copySign(Math.min(20.0F,
                (float) Math.sqrt(8.0F * Math.abs(delta))), delta);
        yawSpeed += Mth.clamp(desiredSpeed - yawSpeed, -3.8F, 3.8F);
        if (Math.abs(delta) < 0.25F || Math.signum(delta) == Math.signum(yawSpeed)
                && Math.abs(yawSpeed) > Math.abs(delta)) yawSpeed = delta;
        float yaw = current + yawSpeed;
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        nextYaw = yaw;
        return delta - yawSpeed;
    }

    /**
     * Pitch moves at most 8 degrees per tick toward the target.
     */
    static void steerPitch(float targetPitch) {
        float pitch = player.getXRot();
        nextPitch = pitch + Mth.clamp(targetPitch - pitch, -8.0F, 8.0F);
        player.setXRot(nextPitch);
    }

    /**
     * Only the navigating player's camera in an automatic session is smoothed; partial ticks
     * outside 0 to 1 are clamped.
     */
    public static float cameraYaw(Entity entity, float partialTick, float vanillaYaw) {
        return active() && entity == player
                ? Mth.lerp(Mth.clamp(partialTick, 0.0F, 1.0F), priorYaw, nextYaw)
                : vanillaYaw;
    }

    public static float cameraPitch(Entity entity, float partialTick, float vanillaPitch) {
        return active() && entity == player
                ? Mth.lerp(Mth.clamp(partialTick, 0.0F, 1.0F), priorPitch, nextPitch)
                : vanillaPitch;
    }

    /**
     * The new leg starts from the mover's position rather than the old step, and stall tracking
     * restarts.
     */
    private static void advanceStep(Vec3 position, int index) {
        previousStep = position;
        next = index;
        frontierWait = 0;
        bestDistance = Double.POSITIVE_INFINITY;
        ticksWithoutProgress = 0;
    }

    /**
     * More than 8 replans since the last reset fails. The blocked edge runs from the feet to at
     * most 1.25 blocks toward the step. The route trace is kept for display.
     */
    private static void requestDetour(Minecraft mc, Vec3 step) {
        if (++replans > 8) {
            fail();
            return;
        }
        Vec3 feet = mover.position();
        if (detourOrigin == null) detourOrigin = feet;
        double distance = feet.distanceTo(step);
        Vec3 blocked = distance <= 1.25 ? step : feet.lerp(step, 1.25 / distance);
        blockedSteps.add(new WalkingRoute.Edge(feet, blocked));
        resetPlan(mc, false, "DETOUR_REPLAN");
    }

    private static void resetPlan(Minecraft mc) {
        resetPlan(mc, true, "RESET_PLAN");
    }

    /**
     * Blocked edges and the replan count are left intact, so a detour search still avoids earlier
     * edges.
     */
    private static void resetPlan(Minecraft mc, boolean clearTrace, String reason) {
        releaseControls(mc, reason);
        continuation = null;
        search = null;
        route = List.of();
        ticksWithoutProgress = 0;
        next = 0;
        initialChunkWait = 0;
        initialSearchDelay = 0;
        frontierWait = 0;
        continuationFailures = 0;
        continuationDelay = 0;
        waitingForChunks = false;
        if (clearTrace) NavigationTrace.clearRoute();
    }

    private static void fail() {
        lastEndReason = "UNREACHABLE";
        finishWithReason("UNREACHABLE");
        playerMessage("xaeroearth.navigation.unreachable");
    }

    /**
     * A jump is needed only when the step rises more than the mover's step height plus 0.002.
     * Take-off distance is the mover's half-width reach along the direction plus 0.5, plus 0.16
     * (0.28 when colliding), and never under 1.06. E.g. a 0.6-wide player heading along x gets
     * max(1.06, 0.96) = 1.06.
     */
    private static boolean jumpForStep(Vec3 position, Vec3 step, double height,
                                       boolean climbAhead) {
        boolean needsJump = height > NavigationPlatform.stepHeight(mover) + 0.002;
        double dx = step.x - position.x;
        double dz = step.z - position.z;
        double distance = Math.hypot(dx, dz);
        AABB bounds = mover.getBoundingBox();
        double reachX = 0.5 + (bounds.maxX - bounds.minX) * 0.5;
        double reachZ = 0.5 + (bounds.maxZ - bounds.minZ) * 0.5;
        double contact = (Math.abs(dx) * reachX + Math.abs(dz) * reachZ)
                / Math.max(0.001, distance);
        double takeoffDistance = Math.max(1.06, contact + (mover.horizontalCollision ? 0.28 : 0.16));
        boolean atTakeoff = climbAhead || distance <= takeoffDistance;
        if (mover instanceof PlayerRideableJumping mount && mount.canJump()) {
            // Mounts charge their jump while jump is held; release once charged, then wait a few ticks.
            if (mountJumpCooldown > 0) {
                mountJumpCooldown--;
                return false;
            }
            // Once the charge scale reaches 0.8, jump is released and held off for the next 12
            // ticks.
            if (jump && player.getJumpRidingScale() >= 0.8F) {
                mountJumpCooldown = 12;
                return false;
            }
            return needsJump && (jump || atTakeoff);
        }
        return needsJump && NavigationPlatform.onGround(mover) && atTakeoff;
    }

    /**
     * Uses the mover's live position, not the position captured at the start of the tick.
     */
    private static boolean reached(Vec3 pos, double radius) {
        double x = pos.x - mover.getX();
        double z = pos.z - mover.getZ();
        return x * x + z * z < radius * radius
                && Math.abs(mover.getY() - pos.y) < heightTolerance();
    }

    private static double heightTolerance() {
        return mover.isInWater() ? 1.0 : 0.35;
    }

    /**
     * Unlike finish and fail, also stops the terrain scan.
     */
    public static void cancel() {
        TerrainScan.stop();
        finishWithReason("CANCELLED");
    }
    private static void finish() {
        finishWithReason("ARRIVED");
    }

    /**
     * Clearing all session fields lets the next start() begin clean. The release reason ends up as
     * the end reason even if releaseControls just recorded "RELEASE".
     */
    private static void finishWithReason(String reason) {
        if (goal == null) return;
        lastEndReason = reason;
        Minecraft minecraft = Minecraft.getInstance();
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
        swimEnterWait = 0;
        swimRetry = 0;
        blockedSteps.clear();
        destination = previousStep = detourOrigin = null;
        NavigationTrace.stop();
        next = 0;
        ticksWithoutProgress = 0;
        mountJumpCooldown = 0;
        replans = 0;
        initialChunkWait = 0;
        initialSearchDelay = 0;
        frontierWait = 0;
        continuationFailures = continuationDelay = 0;
        continuationStitches = 0;
        waitingForChunks = false;
        lastControlReleaseReason = reason;
        yawSpeed = 0.0F;
        submergedDestination = false;
        airborne = false;
        sprintRequested = automatic = false;
        previousAirPosition = null;
        hudCooldown = rocketCooldown = 0;
        heldTicks = 0;
        Arrays.fill(heldDirections, false);
        Arrays.fill(lastPress, 0L);
    }

    public static boolean active() {
        return goal != null && automatic;
    }

    public static boolean requestSprint() {
        if (!active()) return false;
        sprintRequested = true;
        return true;
    }

    /**
     * Returns true for any running session, automatic or not.
     */
    public static boolean cancelWithEscape() {
        if (goal == null) return false;
        cancel();
        return true;
    }

    /**
     * Returns false when no automatic session runs, or when a second press of the same direction
     * within 0.4 seconds cancels it. direction must be one of the four key indices.
     */
    public static boolean manualMovement(int direction, int action) {
        if (!active()) return false;
        if (action == GLFW.GLFW_PRESS) {
            long now = System.nanoTime();
            if (lastPress[direction] != 0L && now - lastPress[direction] <= 400_000_000L) {
                cancel();
                return false;
            }
            lastPress[direction] = now;
            heldDirections[direction] = true;
        } else if (action == GLFW.GLFW_RELEASE) {
            heldDirections[direction] = false;
        }
        return true;
    }

    private static void releaseControls(Minecraft minecraft) {
        releaseControls(minecraft, "RELEASE");
    }

    /**
     * The reason is recorded only if something was actually held, so repeated releases keep the
     * first meaningful reason.
     */
    private static void releaseControls(Minecraft minecraft, String reason) {
        if (forward || strafeLeft || strafeRight || jump || descend || sprintOwned)
            lastControlReleaseReason = reason;
        if (forward) minecraft.options.keyUp.setDown(false);
        if (strafeLeft) minecraft.options.keyLeft.setDown(false);
        if (strafeRight) minecraft.options.keyRight.setDown(false);
        if (jump) minecraft.options.keyJump.setDown(false);
        if (descend) minecraft.options.keyShift.setDown(false);
        if (sprintOwned) NavigationPlatform.routeSprint(minecraft, false);
        sprintOwned = strafeRight = strafeLeft = descend = jump = forward = false;
    }

    public static void playerMessage(String key) {
        NavigationPlatform.message(Minecraft.getInstance(), key);
    }

    private PlayerNavigation() {
    }
}

/*
 * Steers a player along planned flight waypoints each tick, for both ability flight and elytra
 * gliding. A FlyingRoute planner is created lazily and polled until it yields a plan; its
 * waypoints are then followed by index, with anchor as the start of the current segment. While the
 * route stops short of the destination, a second planner extends it from its last waypoint. Any
 * failed line-of-sight check calls replan, which clears route state so tick rebuilds the planner
 * after a delay.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Follows flight waypoints and plans route extensions ahead of arrival. */
final class FlightNavigation {
    private static final int BOOST_INTERVAL = 45;
    private static final double GLIDE_CORRECTION_TICKS = 6.0;
    private static final double PLANNING_HORIZON = 192.0;
    private static final float MAX_BOOST_DIVE = 32.0F;

    private FlyingRoute planner;
    private FlyingRoute extension;
    private List<Vec3> steps = List.of();
    /**
     * next indexes the current target in steps; landing caches steerLanding's choice across ticks.
     */
    private int next;
    private int retryDelay;
    private int extensionDelay;
    private int validationDelay;
    private Vec3 anchor;
    private Vec3 landing;
    private boolean arrives;

    FlightNavigation(Vec3 start) {
        anchor = start;
    }

    /** Detects movement passing through a waypoint instead of relying solely on final distance. */
    static boolean reached(Vec3 previous, Vec3 current, Vec3 waypoint) {
        // Projects the waypoint onto this tick's movement: moving from (0,0,0) to (4,0,0) past
        // (2,1,0) gives progress 0.5, nearest point (2,0,0) and squared distance 1, under 1.3225,
        // so it is reached. Near-zero movement tests the previous position instead.
        Vec3 movement = current.subtract(previous);
        double lengthSquared = movement.lengthSqr();
        double progress = lengthSquared > 1.0E-5
                ? Mth.clamp(waypoint.subtract(previous).dot(movement) / lengthSquared, 0.0, 1.0)
                : 0.0;
        Vec3 nearest = previous.lerp(current, progress);
        return nearest.distanceToSqr(waypoint) < 1.15 * 1.15;
    }

    /** Advances the flight by one tick and returns the rocket reuse cooldown. */
    int tick(Minecraft minecraft,
             ClientLevel level,
             LocalPlayer player,
             Vec3 destination,
             boolean autopilot,
             int boostCooldown) {
        Vec3 origin = player.position();
        boolean gliding = player.isFallFlying();
        // Rocket attempts return 45 or 8; every other path returns this decremented, non-negative
        // cooldown. retryDelay below only counts down while no planner exists, because the &&
        // skips it otherwise.
        int cooldown = Math.max(0, boostCooldown - 1);
        if (planner == null && retryDelay-- <= 0) {
            anchor = origin;
            planner = new FlyingRoute(level, player, anchor, destination);
        }
        if (steps.isEmpty()) {
            if (autopilot && !gliding) PlayerNavigation.fly(minecraft, false, false, false);
            if (planner == null) return cooldown;
            FlyingRoute.Plan plan = planner.advance();
            if (plan == null) return cooldown;
            if (plan.steps().isEmpty()) {
                replan(8);
                return cooldown;
            }
            steps = plan.steps();
            arrives = plan.arrives();
        }
        if (!arrives) extend(level, player, origin, destination);
        Vec3 target = steps.get(next);
        double reach = gliding ? 1.8 : 0.7;
        Vec3 incoming = target.subtract(anchor);
        Vec3 passed = origin.subtract(target);
        if (autopilot && gliding
                && arrives && next + 1 == steps.size()
                && steerLanding(level, player, destination, origin, incoming)) {
            return cooldown;
        }
        // While gliding, being within 4 blocks past the target with the offset pointing along the
        // incoming segment also counts as reaching it.
        boolean overshot = gliding
                && passed.lengthSqr() < 16.0
                && passed.dot(incoming) >= 0.0;
        if (origin.distanceToSqr(target) < reach * reach || overshot) {
            // Reaching the last waypoint of a non-arriving route replans at once; otherwise the
            // target advances only with a clear line to the next waypoint.
            if (arrives && next + 1 >= steps.size()) {
                // The final waypoint of an arriving route is kept as the target.
            } else if (next + 1 == steps.size()) {
                replan(0);
                return cooldown;
            } else {
                Vec3 candidate = steps.get(next + 1);
                if (planner.clear(origin, candidate)) {
                    anchor = target;
                    target = candidate;
                    next++;
                }
            }
        }
        Vec3 segment = target.subtract(anchor);
        double lengthSquared = Math.max(1.0E-6, segment.lengthSqr());
        double progress = Mth.clamp(origin.subtract(anchor).dot(segment) / lengthSquared, 0.0, 1.0);
        Vec3 nearest = anchor.lerp(target, progress);
        double speed = player.getDeltaMovement().length();
        // Speed 1.0 while gliding gives min(18, 14) = 14 blocks; with the target 10 away the ratio
        // caps at 1 and steer becomes the target.
        double lookAhead = gliding ? Math.min(18.0, 6.0 + speed * 8.0) : 3.0;
        double distance = nearest.distanceTo(target);
        Vec3 steer = nearest.lerp(target, Math.min(1.0, lookAhead / Math.max(0.001, distance)));
        // Checks line of sight from the player and along the route to the look-ahead point.
        boolean offRoute = origin.distanceToSqr(nearest) > 4.0;
        // offRoute means more than 2 blocks from the segment. The validation countdown only
        // decrements when both line checks pass; validateRemaining resets it to 7, so the
        // remaining route is rechecked on every eighth such tick.
        if ((offRoute && !planner.clear(origin, steer)) || !planner.clear(nearest, steer)
                || validationDelay-- <= 0 && !validateRemaining(target, nearest)) {
            replan(0);
            if (autopilot && !gliding) PlayerNavigation.fly(minecraft, false, false, false);
            return cooldown;
        }
        // Without autopilot, leaving the route only resets the plan, and after tracing nothing is
        // steered.
        if (offRoute && !autopilot) {
            replan(0);
            return cooldown;
        }
        NavigationTrace.airRoute(anchor, steps, next);
        if (!autopilot) return cooldown;
        Vec3 correction = steer.subtract(origin);
        if (gliding) {
            // Counteracts velocity drifting sideways off the current segment.
            Vec3 line = segment.normalize();
            Vec3 velocity = player.getDeltaMovement();
            // Subtracts the velocity perpendicular to the segment, times the ticks needed to reach
            // the steer point (at most 6), so the aim leans against sideways drift.
            Vec3 lateral = velocity.subtract(line.scale(velocity.dot(line)));
            double time = Math.min(GLIDE_CORRECTION_TICKS, correction.length() / Math.max(0.05, velocity.length()));
            correction = correction.subtract(lateral.scale(time));
        }
        double horizontal = Math.sqrt(correction.horizontalDistanceSqr());
        float yaw = horizontal > 0.15
                ? PlayerNavigation.steer(PlayerNavigation.heading(origin, origin.add(correction)))
                : 0.0F;
        // Pitch is negative when looking up: 3 up over 3 across gives -45 degrees; horizontal is
        // floored at 0.15.
        float desired = (float) -Math.toDegrees(Math.atan2(correction.y, Math.max(0.15, horizontal)));
        if (!gliding) {
            PlayerNavigation.steerPitch(Mth.clamp(desired, -65.0F, 65.0F));
            double currentY = player.getDeltaMovement().y;
            // Predicts the height a few ticks ahead from the current vertical velocity.
            double projectedY = origin.y + currentY * 2.5;
            double heightError = steer.y - projectedY;
            double speedModifier = player.getAbilities().getFlyingSpeed() * 3.0F;
            // At flying speed 0.05 the step is 0.15; a height error of 4 gives input 2, clamped to
            // 1, which adds 0.15 to vertical velocity.
            double verticalInput = Mth.clamp(heightError * 0.5, -1.0, 1.0);
            player.setDeltaMovement(player.getDeltaMovement().add(0.0, verticalInput * speedModifier, 0.0));
            Vec3 velocity = player.getDeltaMovement();
            double waypointDistance = WalkingRoute.horizontal(origin, target);
            // Being 1.5 blocks from the waypoint gives 0.5, cut to 0.3 for a turn of 19 degrees or
            // more; horizontal velocity is then scaled by it.
            double braking = Mth.clamp(waypointDistance / 3.0, 0.24, 1.0);
            if (Math.abs(yaw) >= 19.0F) braking *= 0.6;
            if (braking < 1.0) {
                player.setDeltaMovement(velocity.x * braking, velocity.y, velocity.z * braking);
            }
            PlayerNavigation.fly(minecraft,
                    Math.abs(yaw) < 19.0F && horizontal > 0.35, false, false);
            return cooldown;
        }
        float rocketPitch = Mth.clamp(desired, -48.0F, 76.0F);
        PlayerNavigation.steerPitch(rocketPitch);
        // Skips the rocket while on cooldown, within 22 blocks of a destination at most 3 above,
        // for turns of 12 degrees or more, planned pitch above 32, actual pitch more than 6 off,
        // squared speed of 0.85 or more, no game mode, item use, or an obstacle within 13 blocks
        // ahead.
        if (cooldown > 0
                || origin.distanceToSqr(destination) <= 22.0 * 22.0
                && destination.y <= origin.y + 3.0
                || Math.abs(yaw) >= 12.0F
                || rocketPitch > MAX_BOOST_DIVE
                || Math.abs(player.getXRot() - rocketPitch) > 6.0F
                || player.getDeltaMovement().lengthSqr() >= 0.85
                || minecraft.gameMode == null
                || player.isUsingItem()
                || !planner.clear(origin, origin.add(player.getLookAngle().scale(13.0)))) {
            return cooldown;
        }
        // Each hand holding a rocket is tried; in the hotbar and inventory the first rocket slot
        // decides, giving 45 ticks after a successful use and 8 after a failed one.
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).is(Items.FIREWORK_ROCKET)
                    && NavigationPlatform.useRocket(minecraft, player, hand)) {
                return BOOST_INTERVAL;
            }
        }
        Inventory inventory = player.getInventory();
        int selected = HotbarSelection.selected(inventory);
        for (int slot = 0; slot < 9; slot++) {
            if (slot == selected || !inventory.getItem(slot).is(Items.FIREWORK_ROCKET)) continue;
            try {
                // Selection is restored in finally, even if the use throws.
                HotbarSelection.select(inventory, slot);
                return NavigationPlatform.useRocket(minecraft, player, InteractionHand.MAIN_HAND)
                        ? BOOST_INTERVAL : 8;
            } finally {
                HotbarSelection.select(inventory, selected);
            }
        }
        // Slots 9 to 35 are used only when no container is open; the rocket is swapped into the
        // selected slot and swapped back afterwards.
        if (player.containerMenu != player.inventoryMenu) return cooldown;
        for (int slot = 9; slot < 36; slot++) {
            if (!inventory.getItem(slot).is(Items.FIREWORK_ROCKET)) continue;
            HotbarSelection.swapWithInventory(minecraft, player, slot, selected);
            try {
                return player.getMainHandItem().is(Items.FIREWORK_ROCKET)
                        && NavigationPlatform.useRocket(minecraft, player, InteractionHand.MAIN_HAND)
                        ? BOOST_INTERVAL : 8;
            } finally {
                HotbarSelection.swapWithInventory(minecraft, player, slot, selected);
            }
        }
        return cooldown;
    }

    private boolean steerLanding(ClientLevel level,
                                 LocalPlayer player,
                                 Vec3 destination,
                                 Vec3 origin,
                                 Vec3 incoming) {
        if (landing == null) {
            Vec3 relative = origin.subtract(destination);
            // A landing is only sought when the player's horizontal offset from the destination
            // points along the incoming segment, within 14 blocks across and 8 vertically.
            boolean onFinalSide = relative.x * incoming.x
                    + relative.z * incoming.z > 0.0;
            if (!onFinalSide
                    || relative.horizontalDistanceSqr() > 14.0 * 14.0
                    || Math.abs(relative.y) > 8.0) {
                return false;
            }
            Vec3 velocity = player.getDeltaMovement();
            Vec3 flightHeading = new Vec3(velocity.x, 0.0, velocity.z).normalize();
            if (flightHeading.lengthSqr() < 0.01) return false;
            // Use a slightly shrunk hitbox and require the destination to be standable.
            AABB localBox = player.getBoundingBox()
                    .deflate(0.002)
                    .move(-origin.x, -origin.y, -origin.z);
            WalkingRoute ground = new WalkingRoute(level, player, localBox, origin, destination, List.of());
            if (!ground.standing(ground.destination())) return false;
            // Probes 4, 8 and 12 blocks along the heading and keeps the first landing at most 0.1
            // above the player with a clear line to it.
            for (int distance = 4; distance <= 12 && landing == null; distance += 4) {
                Vec3 probe = origin.add(flightHeading.scale(distance));
                for (Vec3 candidate : ground.landings(probe.x, probe.z, destination.y)) {
                    if (candidate.y <= origin.y + 0.1 && planner.clear(origin, candidate)) {
                        landing = candidate;
                        break;
                    }
                }
            }
        }
        if (landing == null) return false;
        Vec3 toLanding = landing.subtract(origin);
        Vec3 velocity = player.getDeltaMovement();
        // Velocity turning away from the landing, or an obstruction, drops the cached point so a
        // new one can be chosen.
        boolean crossed = toLanding.x * velocity.x + toLanding.z * velocity.z < 0.0;
        if (crossed || !planner.clear(origin, landing)) {
            landing = null;
            return false;
        }
        PlayerNavigation.steer(PlayerNavigation.heading(origin, landing));
        float landingPitch = (float) -Math.toDegrees(
                Math.atan2(toLanding.y, Math.max(0.15, Math.sqrt(toLanding.horizontalDistanceSqr()))));
        PlayerNavigation.steerPitch((float) Mth.clamp(landingPitch, -8.0, 58.0));
        NavigationTrace.airRoute(origin, List.of(landing), 0);
        return true;
    }

    /**
     * Clears route state; tick then waits delay ticks before planning again from the player's
     * position.
     */
    private void replan(int delay) {
        extension = null;
        planner = null;
        steps = List.of();
        landing = null;
        next = 0;
        retryDelay = delay;
        extensionDelay = 0;
        NavigationTrace.clearRoute();
    }

    private void extend(ClientLevel level, LocalPlayer player, Vec3 origin, Vec3 destination) {
        if (extension == null) {
            if (extensionDelay > 0) {
                extensionDelay--;
                return;
            }
            // Starts extending only when the path from the player through the remaining waypoints
            // totals at most 192 blocks, and plans from the last waypoint.
            double distance = 0.0;
            Vec3 previous = origin;
            for (int index = next; index < steps.size(); index++) {
                Vec3 current = steps.get(index);
                distance += previous.distanceTo(current);
                if (distance > PLANNING_HORIZON) return;
                previous = current;
            }
            extension = new FlyingRoute(level, player, previous, destination);
        }
        FlyingRoute.Plan plan = extension.advance();
        if (plan == null) return;
        extension = null;
        arrives = plan.arrives();
        if (plan.steps().isEmpty()) {
            // An empty extension keeps the current route and retries later.
            extensionDelay = 8;
            return;
        }
        // Keeps the unvisited waypoints and appends the extension; next resets to 0, so the
        // current target and anchor stay the same.
        List<Vec3> combined = new ArrayList<>(steps.size() - next + plan.steps().size());
        combined.addAll(steps.subList(next, steps.size()));
        combined.addAll(plan.steps());
        steps = List.copyOf(combined);
        next = 0;
    }

    /** Rechecks line of sight along the remaining route from the current projection. */
    private boolean validateRemaining(Vec3 target, Vec3 anchor) {
        validationDelay = 7;
        if (!planner.clear(anchor, target)) return false;
        for (int index = next + 1; index < steps.size(); index++) {
            if (!planner.clear(steps.get(index - 1), steps.get(index))) return false;
        }
        return true;
    }
}

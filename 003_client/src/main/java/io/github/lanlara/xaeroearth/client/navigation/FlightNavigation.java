/*
 * Steers a local player along a flying route toward a target, through one tick call per game tick.
 * A FlyingRoute planner is advanced incrementally until it yields waypoints. The player follows
 * the segment from anchor to steps[next] through a lookahead point, and any failed clearance check
 * triggers a replan. While a route does not reach the target, extend plans a further route from
 * its end. Near the final waypoint of an arriving route, steerLanding picks a ground spot. tick
 * returns the boost delay that the caller passes back on the next call.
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

final class FlightNavigation {
    /**
     * Boost delay returned after a rocket is used; a failed attempt from another slot returns 8
     * instead.
     */
    private static final int BOOST_INTERVAL = 45;
    private static final double GLIDE_CORRECTION_TICKS = 6.0;
    private static final double PLANNING_HORIZON = 192.0;
    /**
     * Boost pitch is clamped to at most this value plus 44, which is 76; pitches between 32 and 76
     * still steer but never fire a rocket.
     */
    private static final float MAX_BOOST_DIVE = 32.0f;
    /**
     * Null while retryDelay counts down after a replan; tick then creates a new planner anchored
     * at the player's position.
     */
    private FlyingRoute planner;
    private FlyingRoute extension;
    /**
     * Empty means no plan is loaded yet; next indexes the waypoint currently flown toward, and
     * anchor is the start of that segment.
     */
    private List<Vec3> steps = List.of();
    private int next;
    private int retryDelay;
    private int extensionDelay;
    private int validationDelay;
    private Vec3 anchor;
    private Vec3 landing;
    /**
     * Whether the loaded steps end at the target; while false, extend keeps appending routes.
     */
    private boolean arrives;

    FlightNavigation(Vec3 start) {
        this.anchor = start;
    }

    // True when the segment from previous to current passes close enough to target
    static boolean reached(Vec3 previous, Vec3 current, Vec3 target) {
        Vec3 direction = current.m_82546_(previous);
        double lengthSqr = direction.m_82556_();
        // Projects target onto the segment and clamps the fraction to [0,1]; a near-zero segment
        // falls back to previous. Example: previous (0,0,0), current (4,0,0), target (2,1,0) give
        // fraction 0.5, closest point (2,0,0) and squared distance 1, which is below 1.3225 (1.15
        // squared), so the target counts as reached.
        double fraction = lengthSqr > 1.0E-5 ? Mth.m_14008_(target.m_82546_(previous).m_82526_(direction) / lengthSqr, 0.0, 1.0) : 0.0;
        return previous.m_165921_(current, fraction).m_82557_(target) < 1.3224999999999998;
    }

    /**
     * Returns BOOST_INTERVAL after a rocket fires, 8 after a failed attempt from another slot, and
     * otherwise the incoming delay minus one, floored at zero.
     */
    int tick(Minecraft minecraft, ClientLevel level, LocalPlayer player, Vec3 target, boolean controlled, int boostDelay) {
        Vec3 origin = player.m_20182_();
        boolean gliding = player.m_21255_();
        boostDelay = Math.max(0, boostDelay - 1);
        if (planner == null && retryDelay-- <= 0) { anchor = origin; planner = new FlyingRoute(level, player, anchor, target); }
        if (steps.isEmpty()) {
            if (controlled && !gliding) PlayerNavigation.fly(minecraft, false, false, false);
            if (planner == null) return boostDelay;
            FlyingRoute.Plan plan = planner.advance();
            if (plan == null) return boostDelay;
            // An empty plan means no path was found, so the next attempt waits 8 ticks.
            if (plan.steps().isEmpty()) { replan(8); return boostDelay; }
            steps = plan.steps(); arrives = plan.arrives();
        }
        if (!arrives) extend(level, player, origin, target);
        Vec3 next = steps.get(this.next);
        double tolerance = gliding ? 1.8 : 0.7, tolerance2 = tolerance * tolerance;
        Vec3 forward = next.m_82546_(anchor);
        // While gliding, being within 4 blocks of the waypoint and already past it along the
        // segment direction counts as reaching it.
        boolean outward = gliding && origin.m_82546_(next).m_82556_() < 16.0 && origin.m_82546_(next).m_82526_(forward) >= 0.0;
        if (controlled && gliding && arrives && this.next + 1 == steps.size() && steerLanding(level, player, target, origin, forward)) return boostDelay;
        if ((origin.m_82557_(next) < tolerance2 || outward) && (!arrives || this.next + 1 < steps.size())) {
            // Reaching the final waypoint of a non-arriving route replans immediately from the
            // current position.
            if (this.next + 1 == steps.size()) { replan(0); return boostDelay; }
            Vec3 candidate = steps.get(this.next + 1);
            // Advances only if the straight line to the following waypoint is clear; otherwise the
            // current waypoint is kept.
            if (planner.clear(origin, candidate)) { anchor = next; this.next++; next = candidate; }
        }
        Vec3 segment = next.m_82546_(anchor);
        double progress = Mth.m_14008_(origin.m_82546_(anchor).m_82526_(segment) / Math.max(1.0E-6, segment.m_82556_()), 0.0, 1.0);
        Vec3 projected = anchor.m_165921_(next, progress);
        // Gliding lookahead grows with speed: speed 1 gives 14 blocks, capped at 18; tracked lies
        // that far past the projection but never beyond next.
        double lookahead = gliding ? Math.min(18.0, 6.0 + 8.0 * player.m_20184_().m_82553_()) : 3.0;
        Vec3 tracked = projected.m_165921_(next, Math.min(1.0, lookahead / Math.max(0.001, projected.m_82554_(next))));
        boolean lateral = origin.m_82557_(projected) > 4.0;
        if ((lateral && !planner.clear(origin, tracked)) || !planner.clear(projected, tracked)
            || (validationDelay-- <= 0 && !validateRemaining(next, projected))) {
            replan(0);
            if (controlled && !gliding) PlayerNavigation.fly(minecraft, false, false, false);
            return boostDelay;
        }
        // Drifting more than 2 blocks off the segment without control can't be corrected here, so
        // the route is rebuilt.
        if (lateral && !controlled) { replan(0); return boostDelay; }
        NavigationTrace.airRoute(anchor, steps, this.next);
        if (!controlled) return boostDelay;
        Vec3 desired = tracked.m_82546_(origin);
        if (gliding) {
            // Cancel sideways drift relative to the current segment
            Vec3 normal = segment.m_82541_(), velocity = player.m_20184_();
            Vec3 lateralVelocity = velocity.m_82546_(normal.m_82490_(velocity.m_82526_(normal)));
            // Subtracts lateral velocity multiplied by the estimated ticks needed to reach the
            // tracked point, capped at GLIDE_CORRECTION_TICKS, so the aim leads against drift.
            desired = desired.m_82546_(lateralVelocity.m_82490_(Math.min(GLIDE_CORRECTION_TICKS, desired.m_82553_() / Math.max(0.05, velocity.m_82553_()))));
        }
        double planarLength = Math.sqrt(desired.m_165925_());
        // Below 0.15 blocks of horizontal offset the heading is unstable, so no yaw is applied.
        float yaw = planarLength > 0.15 ? PlayerNavigation.steer(PlayerNavigation.heading(origin, origin.m_82549_(desired))) : 0.0f;
        float pitch = (float) -Math.toDegrees(Math.atan2(desired.f_82480_, Math.max(0.15, planarLength)));
        if (!gliding) {
            PlayerNavigation.steerPitch(Mth.m_14036_(pitch, -65.0f, 65.0f));
            float gravity = player.m_150110_().m_35942_() * 3.0f;
            double predictedHeight = origin.f_82480_ + player.m_20184_().f_82480_ * 2.5;
            double correction = Mth.m_14008_((tracked.f_82480_ - predictedHeight) * 0.5, -1.0, 1.0);
            // Predicts height 2.5 ticks ahead and pushes vertical velocity toward the tracked
            // height, with the push clamped to ±1 times three times the m_35942_ value.
            player.m_20256_(player.m_20184_().m_82520_(0.0, correction * gravity, 0.0));
            Vec3 velocity = player.m_20184_();
            double distance = WalkingRoute.horizontal(origin, next);
            // Slows horizontal speed near the waypoint: at a distance of 1.5 the pace is 0.5,
            // never lower than 0.24, and sharp turns multiply it by 0.6.
            double pace = Mth.m_14008_(distance / 3.0, 0.24, 1.0);
            if (Math.abs(yaw) >= 19.0f) pace *= 0.6;
            if (pace < 1.0) player.m_20334_(velocity.f_82479_ * pace, velocity.f_82480_, velocity.f_82481_ * pace);
            PlayerNavigation.fly(minecraft, Math.abs(yaw) < 19.0f && planarLength > 0.35, false, false);
            return boostDelay;
        }
        float boostPitch = Mth.m_14036_(pitch, -48.0f, MAX_BOOST_DIVE + 44.0f);
        PlayerNavigation.steerPitch(boostPitch);
        // No boost while the delay is running, within 22 blocks of a target no more than 3 above,
        // when turning or when pitch is more than 6° off, when diving past MAX_BOOST_DIVE, when
        // squared speed is already at least 0.85, or when the 13 blocks ahead are blocked.
        if (boostDelay > 0 || origin.m_82557_(target) <= 484.0 && target.f_82480_ <= origin.f_82480_ + 3.0 || Math.abs(yaw) >= 12.0f || boostPitch > MAX_BOOST_DIVE || Math.abs(player.m_146909_() - boostPitch) > 6.0f || player.m_20184_().m_82556_() >= 0.85 || minecraft.f_91072_ == null || player.m_6117_() || !planner.clear(origin, origin.m_82549_(player.m_20154_().m_82490_(13.0)))) return boostDelay;
        for (InteractionHand hand : InteractionHand.values()) if (player.m_21120_(hand).m_150930_(Items.f_42688_) && NavigationPlatform.useRocket(minecraft, player, hand)) return BOOST_INTERVAL;
        Inventory inventory = player.m_150109_();
        int selected = HotbarSelection.selected(inventory);
        // Tries the other hotbar slots by temporarily selecting each one; finally restores the
        // original selection whether or not the rocket fires.
        for (int slot = 0; slot < 9; slot++) if (slot != selected && inventory.m_8020_(slot).m_150930_(Items.f_42688_)) {
            try { HotbarSelection.select(inventory, slot); return NavigationPlatform.useRocket(minecraft, player, InteractionHand.MAIN_HAND) ? BOOST_INTERVAL : 8; }
            finally { HotbarSelection.select(inventory, selected); }
        }
        // Main inventory slots are searched only when f_36096_ equals f_36095_; the swap into the
        // selected slot is undone in finally.
        if (player.f_36096_ == player.f_36095_) for (int slot = 9; slot < 36; slot++) if (inventory.m_8020_(slot).m_150930_(Items.f_42688_)) {
            HotbarSelection.swapWithInventory(minecraft, player, slot, selected);
            try { return player.m_21205_().m_150930_(Items.f_42688_) && NavigationPlatform.useRocket(minecraft, player, InteractionHand.MAIN_HAND) ? BOOST_INTERVAL : 8; }
            finally { HotbarSelection.swapWithInventory(minecraft, player, slot, selected); }
        }
        return boostDelay;
    }

    /**
     * Picks a landing point once and then follows it, returning false so the caller falls back to
     * normal tracking.
     */
    private boolean steerLanding(ClientLevel level, LocalPlayer player, Vec3 target, Vec3 origin, Vec3 forward) {
        if (landing == null) {
            Vec3 relative = origin.m_82546_(target);
            // Requires the player to be past the target along the segment direction, within 14
            // blocks horizontally and within 8 blocks vertically.
            if (!(relative.f_82479_ * forward.f_82479_ + relative.f_82481_ * forward.f_82481_ > 0.0) || relative.m_165925_() > 196.0 || Math.abs(relative.f_82480_) > 8.0) return false;
            Vec3 velocity = player.m_20184_(), movement = new Vec3(velocity.f_82479_, 0.0, velocity.f_82481_).m_82541_();
            if (movement.m_82556_() < 0.01) return false;
            // Player box, slightly inflated and moved to be relative to origin, as WalkingRoute
            // expects.
            AABB body = player.m_142469_().m_82406_(0.002).m_82386_(-origin.f_82479_, -origin.f_82480_, -origin.f_82481_);
            WalkingRoute walking = new WalkingRoute(level, player, body, origin, target, List.of());
            if (!walking.standing(walking.destination())) return false;
            // Probes columns 4, 8 and 12 blocks ahead along horizontal movement and keeps the
            // first clear candidate no more than 0.1 above the player.
            for (int distance = 4; distance <= 12 && landing == null; distance += 4) {
                Vec3 column = origin.m_82549_(movement.m_82490_(distance));
                for (Vec3 candidate : walking.landings(column.f_82479_, column.f_82481_, target.f_82480_)) if (candidate.f_82480_ <= origin.f_82480_ + 0.1 && planner.clear(origin, candidate)) { landing = candidate; break; }
            }
        }
        if (landing == null) return false;
        Vec3 move = landing.m_82546_(origin), velocity = player.m_20184_();
        // Drops the landing point once the player is moving away from it or its line becomes
        // blocked, so it is chosen again on a later tick.
        if (move.f_82479_ * velocity.f_82479_ + move.f_82481_ * velocity.f_82481_ < 0.0 || !planner.clear(origin, landing)) { landing = null; return false; }
        PlayerNavigation.steer(PlayerNavigation.heading(origin, landing));
        PlayerNavigation.steerPitch((float) Mth.m_14008_(-Math.toDegrees(Math.atan2(move.f_82480_, Math.max(0.15, Math.sqrt(move.m_165925_())))), -8.0, 58.0));
        NavigationTrace.airRoute(origin, List.of(landing), 0);
        return true;
    }

    /**
     * Resets all route state; retryDelay sets how many ticks pass before the next planner is
     * created.
     */
    private void replan(int delay) { extension = null; planner = null; steps = List.of(); landing = null; next = 0; retryDelay = delay; extensionDelay = 0; NavigationTrace.clearRoute(); }

    private void extend(ClientLevel level, LocalPlayer player, Vec3 origin, Vec3 target) {
        if (extension == null) {
            if (extensionDelay > 0) { extensionDelay--; return; }
            // Only plan further once the remaining route is shorter than the horizon
            double traveled = 0.0; Vec3 previous = origin;
            // Walks the remaining waypoints from the player; if they total more than
            // PLANNING_HORIZON the extension waits, otherwise it plans from the last waypoint.
            for (int i = next; i < steps.size(); i++) { Vec3 step = steps.get(i); traveled += previous.m_82554_(step); if (traveled > PLANNING_HORIZON) return; previous = step; }
            extension = new FlyingRoute(level, player, previous, target);
        }
        FlyingRoute.Plan plan = extension.advance();
        if (plan == null) return;
        extension = null; arrives = plan.arrives();
        // arrives is updated before this check; an empty extension retries after 8 ticks.
        if (plan.steps().isEmpty()) { extensionDelay = 8; return; }
        ArrayList<Vec3> combined = new ArrayList<>(steps.size() - next + plan.steps().size());
        combined.addAll(steps.subList(next, steps.size())); combined.addAll(plan.steps());
        // Unvisited steps come first, so resetting next to 0 keeps the current waypoint in place.
        steps = List.copyOf(combined); next = 0;
    }

    /**
     * Checks the current segment from the projected point, then each later segment, and schedules
     * the next full check.
     */
    private boolean validateRemaining(Vec3 segmentEnd, Vec3 origin) {
        validationDelay = 7;
        if (!planner.clear(origin, segmentEnd)) return false;
        for (int i = next + 1; i < steps.size(); i++) if (!planner.clear(steps.get(i - 1), steps.get(i))) return false;
        return true;
    }
}

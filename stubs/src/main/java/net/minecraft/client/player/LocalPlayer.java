// Stand-in for the game's local player: each tick it reads the movement keys of the options and moves by the game's
// walking, swimming, creative flight and elytra rules, stopped by the level's block collisions.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LocalPlayer extends Player {
    private final Options options;

    public LocalPlayer(Minecraft minecraft, ClientLevel level) {
        super(new EntityType<>("player", 0.6F, 1.8F, null), level);
        options = minecraft.f_91066_;
    }

    /** No mount charges a jump here. */
    public float m_108634_() {
        return 0;
    }

    public boolean m_6144_() {
        return options.f_92090_.m_90857_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        double forward = ((options.f_92085_.m_90857_() ? 1 : 0) - (options.f_92087_.m_90857_() ? 1 : 0)) * 0.98;
        double strafe = ((options.f_92086_.m_90857_() ? 1 : 0) - (options.f_92088_.m_90857_() ? 1 : 0)) * 0.98;
        boolean jump = options.f_92089_.m_90857_();
        // Forward input and the sprint key are enough here; the game also needs enough food and
        // more forward input.
        if (options.f_92091_.m_90857_() && forward > 0) m_6858_(true);
        if (forward <= 0) m_6858_(false);
        Abilities abilities = m_150110_();
        Vec3 v = m_20184_();
        if (fallFlying) {
            glide();
        } else if (abilities.f_35935_) {
            m_20334_(v.f_82479_, v.f_82480_ + ((jump ? 1 : 0) - (m_6144_() ? 1 : 0)) * abilities.m_35942_() * 3, v.f_82481_);
            push(strafe, forward, abilities.m_35942_() * (sprinting ? 2 : 1));
            move();
            v = m_20184_();
            m_20334_(v.f_82479_ * 0.91, v.f_82480_ * 0.6, v.f_82481_ * 0.91);
        } else if (m_20069_()) {
            m_20334_(v.f_82479_, v.f_82480_ + (jump ? 0.04 : m_6144_() ? -0.04 : 0), v.f_82481_);
            push(strafe, forward, 0.02);
            move();
            // The climb-out below needs only a horizontal collision here; the game also checks for
            // room above.
            v = m_20184_();
            // A swimmer against a wall climbs out.
            m_20334_(v.f_82479_ * 0.8, f_19862_ ? 0.3 : v.f_82480_ * 0.8 - 0.005, v.f_82481_ * 0.8);
        } else {
            if (jump && onGround) m_6135_();
            double friction = onGround ? 0.546 : 0.91;
            push(strafe, forward, onGround ? (sprinting ? 0.13 : 0.1) : sprinting ? 0.026 : 0.02);
            move();
            v = m_20184_();
            m_20334_(v.f_82479_ * friction, (v.f_82480_ - 0.08) * 0.98, v.f_82481_ * friction);
        }
        rocketBoost = Math.max(0, rocketBoost - 1);
    }

    /** Elytra flight: lift from the pitch, a dive turns into speed, a climb costs it; a rocket pulls along the look. */
    private void glide() {
        Vec3 v = m_20184_(), look = m_20154_();
        // The boost lasts a fixed tick count set by the game mode; in the game a rocket entity
        // pushes the player while it flies.
        if (rocketBoost > 0) v = v.m_82549_(look.m_82490_(0.1)).m_82549_(look.m_82490_(1.5).m_82546_(v).m_82490_(0.5));
        double pitch = Math.toRadians(m_146909_()), lookH = Math.sqrt(look.m_165925_()), speedH = Math.sqrt(v.m_165925_());
        double lift = Math.cos(pitch) * Math.cos(pitch) * Math.min(1, look.m_82553_() / 0.4);
        v = v.m_82520_(0, 0.08 * (-1 + lift * 0.75), 0);
        if (v.f_82480_ < 0 && lookH > 0) {
            double d = v.f_82480_ * -0.1 * lift;
            v = v.m_82520_(look.f_82479_ * d / lookH, d, look.f_82481_ * d / lookH);
        }
        if (pitch < 0 && lookH > 0) {
            double d = speedH * -Math.sin(pitch) * 0.04;
            v = v.m_82520_(-look.f_82479_ * d / lookH, d * 3.2, -look.f_82481_ * d / lookH);
        }
        if (lookH > 0) v = v.m_82520_((look.f_82479_ / lookH * speedH - v.f_82479_) * 0.1, 0, (look.f_82481_ / lookH * speedH - v.f_82481_) * 0.1);
        m_20334_(v.f_82479_ * 0.99, v.f_82480_ * 0.98, v.f_82481_ * 0.99);
        move();
        if (onGround || m_20069_()) fallFlying = false;
    }

    /** Adds the input (sideways, forward), at most 1 long, times the acceleration, turned by the yaw. */
    private void push(double strafe, double forward, double acceleration) {
        double length = Math.hypot(strafe, forward);
        if (length < 1.0E-7) return;
        double scale = acceleration / Math.max(1, length), yaw = Math.toRadians(m_146908_());
        double x = strafe * scale, z = forward * scale;
        m_20256_(m_20184_().m_82520_(x * Math.cos(yaw) - z * Math.sin(yaw), 0, z * Math.cos(yaw) + x * Math.sin(yaw)));
    }

    /** Moves by the motion along y, then x, then z, each stopped at the first block box in the way. */
    private void move() {
        // There is no step-up here, so any block edge stops the player, and x always moves before
        // z; the game climbs low steps and moves the larger of x and z first.
        Vec3 v = m_20184_();
        AABB box = m_142469_();
        List<AABB> blocks = new ArrayList<>();
        for (VoxelShape shape : level.m_186434_(this, box.m_82367_(box.m_82383_(v)))) blocks.addAll(shape.m_83299_());
        double dy = clip(blocks, box, 1, v.f_82480_);
        box = box.m_82386_(0, dy, 0);
        double dx = clip(blocks, box, 0, v.f_82479_);
        box = box.m_82386_(dx, 0, 0);
        double dz = clip(blocks, box, 2, v.f_82481_);
        f_19862_ = dx != v.f_82479_ || dz != v.f_82481_;
        onGround = v.f_82480_ < 0 && dy != v.f_82480_;
        m_6034_(m_20185_() + dx, m_20186_() + dy, m_20189_() + dz);
        m_20334_(dx != v.f_82479_ ? 0 : dx, dy != v.f_82480_ ? 0 : dy, dz != v.f_82481_ ? 0 : dz);
    }

    private static double clip(List<AABB> blocks, AABB box, int axis, double delta) {
        double[] min = {box.f_82288_, box.f_82289_, box.f_82290_}, max = {box.f_82291_, box.f_82292_, box.f_82293_};
        for (AABB block : blocks) {
            double[] low = {block.f_82288_, block.f_82289_, block.f_82290_}, high = {block.f_82291_, block.f_82292_, block.f_82293_};
            boolean across = true;
            for (int other = 0; other < 3; other++)
                if (other != axis && (high[other] <= min[other] || low[other] >= max[other])) across = false;
            if (!across) continue;
            if (delta > 0 && low[axis] >= max[axis] - 1.0E-7) delta = Math.min(delta, low[axis] - max[axis]);
            else if (delta < 0 && high[axis] <= min[axis] + 1.0E-7) delta = Math.max(delta, high[axis] - min[axis]);
        }
        return delta;
    }
}

// Stand-in for the game's living entity.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity {
    protected boolean fallFlying;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean m_21255_() {
        return fallFlying;
    }

    public boolean m_6117_() {
        return false;
    }

    /** Jumps with 0.42 upward, pushed 0.2 forward when sprinting. */
    public void m_6135_() {
        double yaw = Math.toRadians(m_146908_());
        Vec3 motion = m_20184_();
        // Ignores jump boost and block jump factors, which the game applies.
        m_20334_(motion.f_82479_ - (sprinting ? Math.sin(yaw) * 0.2 : 0), 0.42, motion.f_82481_ + (sprinting ? Math.cos(yaw) * 0.2 : 0));
    }
}

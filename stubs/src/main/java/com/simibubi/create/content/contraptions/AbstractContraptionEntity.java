// Stand-in for Create's moving structure entity: its blocks, and where a point of it is in the world (turned by the
// entity's yaw about its position). Its type has no size: Create draws the blocks, not a box.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AbstractContraptionEntity extends Entity {
    private final Contraption contraption = new Contraption();

    public AbstractContraptionEntity(Level level) {
        super(new EntityType<>("create:contraption", 0, 0, null), level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    public Vec3 toGlobalVector(Vec3 local, float partialTicks) {
        double yaw = Math.toRadians(-m_146908_()), cos = Math.cos(yaw), sin = Math.sin(yaw);
        return m_20182_().m_82520_(local.f_82479_ * cos + local.f_82481_ * sin, local.f_82480_, local.f_82481_ * cos - local.f_82479_ * sin);
    }
}

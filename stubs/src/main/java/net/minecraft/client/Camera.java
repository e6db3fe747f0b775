// Stand-in for the game's camera: the entity it follows.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Entity entity;

    /** Places the camera at the entity for the frame. */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        // Ignores detached and partialTick, unlike the game.
        this.entity = entity;
    }

    public Entity m_90592_() {
        return entity;
    }

    /** At the eyes of the entity followed, 85% of its height up. */
    public Vec3 m_90583_() {
        return entity.m_20182_().m_82520_(0, entity.m_6095_().height() * 0.85, 0);
    }
}

// Stand-in for the game's world border at its default size, centred on 0, 0.
package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private static final double HALF = 2.9999984E7;

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > -HALF && box.f_82288_ < HALF && box.f_82293_ > -HALF && box.f_82290_ < HALF;
    }
}

/*
 * Reads an entity's step height and on-ground flag for navigation; NavigationPlatform forwards its
 * calls of the same names here.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import net.minecraft.world.entity.Entity;

/**
 * Entity movement accessors used by navigation.
 */
final class NavigationMovementPlatform {
    static float stepHeight(Entity entity) {
        return entity.m_274421_();
    }

    static boolean onGround(Entity entity) {
        return entity.m_20096_();
    }

    private NavigationMovementPlatform() {}
}

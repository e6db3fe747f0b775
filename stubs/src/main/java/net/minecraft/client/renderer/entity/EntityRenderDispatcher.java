// Stand-in for the game's entity renderer registry.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/**
 * Every entity gets one shared renderer, unlike the game.
 */
public class EntityRenderDispatcher {
    private final EntityRenderer<Entity> renderer = new EntityRenderer<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return (EntityRenderer<? super T>) renderer;
    }
}

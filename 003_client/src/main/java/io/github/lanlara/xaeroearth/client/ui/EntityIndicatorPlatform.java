/*
 * Thin static helpers for entity indicators: they read an entity's level, fetch the main render
 * target and draw preview models through MapEntityLayer, always with the native map terrain's
 * depth target.
 */
package io.github.lanlara.xaeroearth.client.ui;

import com.mojang.blaze3d.pipeline.RenderTarget;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.render.entity.EntityPreview;
import io.github.lanlara.xaeroearth.client.render.entity.MapEntityLayer;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

final class EntityIndicatorPlatform {
    static Level level(Entity entity) {
        return entity.f_19853_;
    }

    static RenderTarget mainTarget() {
        return Minecraft.m_91087_().m_91385_();
    }

    /**
     * Callers supply only the colour target, because the depth source is always
     * NativeMapTerrain.depthTarget().
     */
    static void drawModels(MapCamera camera, Collection<EntityPreview.Model> models, RenderTarget target) {
        MapEntityLayer.drawModels(camera, models, target, NativeMapTerrain.depthTarget());
    }

    private EntityIndicatorPlatform() {
    }
}

// Stand-in for the game's entity renderer: draws the entity's bounding box as a model.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Draws a bounding-box cube textured by the entity's name, whereas the game's base renderer draws
 * no model.
 */
public class EntityRenderer<T extends Entity> {
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float w = entity.m_6095_().width() * 8, h = entity.m_6095_().height() * 16;
        ModelPart body = new ModelPart(List.of(new float[] {-w, 0, -w, w, h, w}));
        ResourceLocation texture = new ResourceLocation("minecraft", "textures/entity/" + entity.m_6095_().name() + ".png");
        body.m_104306_(pose, buffers.m_6299_(RenderType.m_110473_(texture)), light, OverlayTexture.f_118083_, 1, 1, 1, 1);
    }
}

// Stand-in for the game's player model.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> {
    private final ModelPart root;
    public final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        this.root = root;
        this.slim = slim;
    }

    /**
     * Sets only the root flag; the game sets each body part's.
     */
    public void m_8009_(boolean visible) {
        root.f_104207_ = visible;
    }

    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        root.m_104306_(pose, out, light, overlay, r, g, b, a);
    }
}

// Stand-in for the game's baked entity model layers; the player layers are the humanoid boxes.
package net.minecraft.client.model.geom;

import java.util.List;

public class EntityModelSet {
    /**
     * Any layer gives these boxes; the game throws for a layer it has no model for.
     */
    public ModelPart m_171103_(ModelLayerLocation layer) {
        float arm = layer.equals(ModelLayers.f_171166_) ? 3 : 4;
        return new ModelPart(List.of(
                new float[] {-4, 24, -4, 4, 32, 4},
                new float[] {-4, 12, -2, 4, 24, 2},
                new float[] {-4 - arm, 12, -2, -4, 24, 2},
                new float[] {4, 12, -2, 4 + arm, 24, 2},
                new float[] {-4, 0, -2, 0, 12, 2},
                new float[] {0, 0, -2, 4, 12, 2}));
    }
}

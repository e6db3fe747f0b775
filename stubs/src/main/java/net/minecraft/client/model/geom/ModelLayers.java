// Stand-in for the game's model layer ids.
package net.minecraft.client.model.geom;

public final class ModelLayers {
    public static final ModelLayerLocation f_171162_ = new ModelLayerLocation("player", "main");
    public static final ModelLayerLocation f_171166_ = new ModelLayerLocation("player_slim", "main");

    private ModelLayers() {}
}

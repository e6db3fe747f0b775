// Stand-in for the game's model layer id.
package net.minecraft.client.model.geom;

public record ModelLayerLocation(String model, String layer) {
}

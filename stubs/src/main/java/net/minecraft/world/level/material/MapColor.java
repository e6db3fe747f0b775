// Stand-in for the game's map colours: each holds its RGB colour.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor f_283808_ = new MapColor(0); // none
    public static final MapColor f_283864_ = new MapColor(0x4040FF); // water
    public static final MapColor f_283947_ = new MapColor(0x707070); // stone
    public static final MapColor f_283824_ = new MapColor(0x7FB238); // grass
    public static final MapColor f_283915_ = new MapColor(0x007C00); // plant
    public final int f_283871_;

    private MapColor(int color) {
        f_283871_ = color;
    }
}

// Stand-in for the game's biome: its grass, foliage and water colours.
package net.minecraft.world.level.biome;

public class Biome {
    private final int grass, foliage, water;

    public Biome(int grass, int foliage, int water) {
        this.grass = grass;
        this.foliage = foliage;
        this.water = water;
    }

    public int m_47464_(double x, double z) {
        return grass;
    }

    public int m_47542_() {
        return foliage;
    }

    public int m_47560_() {
        return water;
    }
}

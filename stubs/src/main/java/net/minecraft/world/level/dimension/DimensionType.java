// Stand-in for the game's dimension type: its lowest build height and build height span.
package net.minecraft.world.level.dimension;

public class DimensionType {
    public static final int f_156652_ = 2031;
    public static final int f_156653_ = -2032;
    private final int minY, height;

    public DimensionType(int minY, int height) {
        this.minY = minY;
        this.height = height;
    }

    public int m_156732_() {
        return minY;
    }

    public int m_156733_() {
        return height;
    }

    /** Whether the dimension has sky light: the stand-in's one dimension, the overworld, has. */
    public boolean f_223549_() {
        return true;
    }
}
